package drarania.connection;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import drarania.events.ManagementEvent;
import drarania.events.ManagementEventListener;
import drarania.util.Logger;
import drarania.webapi.APIClientConfig;

/**
 * Client of the openvpn management interface on 127.0.0.1. connect() reads the greeting, turns
 * real-time state notification on and reads the current state; the thread then reads the
 * real-time messages and turns states into ManagementEvents for its listeners.
 */
final class ManagementClient extends Thread {
	private static final Logger log = Logger.getInstance();

	/** Signal names by code; 3 is SIGUSR1. */
	private static final String[] SIGNALS = { null, "SIGHUP", "SIGTERM", "SIGUSR1", "SIGUSR2" };
	private static final int SIGTERM = 2;

	private final int port;
	private final List<ManagementEventListener> listeners = new CopyOnWriteArrayList<ManagementEventListener>();
	/** Handlers of the commands sent, in the order their replies come. */
	private final Queue<ControlResponseHandler> pending = new ConcurrentLinkedQueue<ControlResponseHandler>();
	private final DiscardHandler discard = new DiscardHandler(this);
	private Socket socket;
	private LineNumberReader reader;
	private OutputStream out;

	/** The process is openvpn's; the client talks to it through the port alone. */
	ManagementClient(Process process, int port) {
		super("management");
		this.port = port;
		setDaemon(true);
	}

	public final void addListener(ManagementEventListener listener) {
		this.listeners.add(listener);
	}

	/**
	 * Connects and reads the greeting and the current state.
	 * @return false when the interface cannot be reached or does not answer
	 */
	public final boolean connect() {
		try {
			this.socket = new Socket();
			this.socket.connect(new InetSocketAddress("127.0.0.1", this.port), 5000);
			this.socket.setSoTimeout(10000);
			this.reader = new LineNumberReader(new InputStreamReader(this.socket.getInputStream(), StandardCharsets.UTF_8));
			this.out = this.socket.getOutputStream();

			if (!readNext()) {
				return false;
			}
			command("state on", new TaggedResponseHandler(this, "state on"));
			command("state", new StateResponseHandler(this));
			while (!this.pending.isEmpty()) {
				if (!readNext()) {
					return false;
				}
			}
			this.socket.setSoTimeout(0);
			log.info("Connected to openvpn management interface on port " + this.port);
			return true;
		} catch (IOException e) {
			log.error("Could not connect to openvpn management interface on port " + this.port, e);
			close();
			return false;
		}
	}

	@Override
	public final void run() {
		try {
			while (!isInterrupted() && readNext()) {
				// each pass reads one reply or real-time message
			}
		} catch (IOException e) {
			log.info("Management interface closed: " + e.getMessage());
		}
		close();
		log.info("Management client exits");
	}

	/**
	 * Reads the next reply with the handler of the oldest command, or a real-time message.
	 * @return false at the end of the stream
	 */
	private boolean readNext() throws IOException {
		this.reader.mark(8192);
		String line = this.reader.readLine();
		if (line == null) {
			return false;
		}
		this.reader.reset();
		ControlResponseHandler handler = line.startsWith(">") ? null : this.pending.poll();
		(handler == null ? this.discard : handler).readResponses(this.reader);
		return true;
	}

	private synchronized void command(String command, ControlResponseHandler handler) throws IOException {
		this.pending.add(handler);
		this.out.write((command + "\n").getBytes(StandardCharsets.UTF_8));
		this.out.flush();
	}

	/** Sends a signal to openvpn by code: 1 SIGHUP, 2 SIGTERM, 3 SIGUSR1, 4 SIGUSR2. */
	public final void sendSignal(int code) {
		String signal = "signal " + SIGNALS[code];
		log.info("Management: " + signal);
		try {
			command(signal, new TaggedResponseHandler(this, signal));
		} catch (IOException | NullPointerException e) {
			log.info("Could not send " + signal + " to openvpn: " + e);
		}
	}

	/** Asks openvpn to exit (SIGTERM). */
	public final void disconnect() {
		sendSignal(SIGTERM);
	}

	private void close() {
		try {
			if (this.socket != null) {
				this.socket.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	/** One ">SOURCE:text" line of the management interface. */
	final void handleRealtimeMessage(String line) {
		log.info("Management: " + line);
		if (line.startsWith(">STATE:")) {
			handleStateLine(line.substring(">STATE:".length()));
		} else if (line.startsWith(">PASSWORD:Need 'Auth'")) {
			try {
				APIClientConfig account = APIClientConfig.load();
				command("username \"Auth\" " + quote(account.getClientId()), new TaggedResponseHandler(this, "username"));
				command("password \"Auth\" " + quote(account.getPassword()), new TaggedResponseHandler(this, "password"));
			} catch (IOException e) {
				log.error("Could not answer openvpn's password request", e);
			}
		}
	}

	private static String quote(String value) {
		return "\"" + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/**
	 * One state line: time,STATE,description,... A CONNECTED state whose description is ERROR
	 * (initialisation completed with errors) is an error.
	 */
	final void handleStateLine(String line) {
		String[] fields = line.split(",", -1);
		if (fields.length < 2) {
			return;
		}
		String state = fields[1];
		String type = null;
		if ("CONNECTED".equals(state)) {
			type = (fields.length > 2 && "ERROR".equals(fields[2])) ? "error" : "connected";
		} else if ("RECONNECTING".equals(state)) {
			type = "reconnecting";
		} else if ("ADD_ROUTES".equals(state)) {
			type = "addroutes";
		} else if ("ASSIGN_IP".equals(state)) {
			type = "assignip";
		}
		if (type == null) {
			return;
		}
		ManagementEvent event = new ManagementEvent(type);
		for (ManagementEventListener listener : this.listeners) {
			listener.onEvent(event);
		}
	}
}
