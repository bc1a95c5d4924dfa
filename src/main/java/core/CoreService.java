/*
 * Runs a line-based text console on the loopback address. The service thread accepts connections
 * and starts a daemon Session thread for each one. Each session splits a line into words, looks up
 * the first word among the registered commands, converts the rest with convertArguments and runs
 * the command against the socket's stream. The command map is shared by all sessions, so every
 * access to it locks the map.
 */
package core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.TreeMap;

import drarania.util.Logger;

/**
 * The local console on 127.0.0.1:7600. Each session gets the prompt "> ", sends one command line
 * per request and gets the command's output followed by "ok"; "exit" ends the session. A second
 * start of the program uses it to ask the first one to show itself.
 */
public final class CoreService extends Thread {

	private static final int PORT = 7600;

	/**
	 * Created on the first getInstance call; the lock on the class keeps two threads from each
	 * building a service.
	 */
	private static CoreService instance;

	private static final Logger log = Logger.getInstance();

	/** commands by their command string */
	private final Map<String, Command> commands = new TreeMap<String, Command>();

	private CoreService() {
		super("CoreService");
		// Because the console thread is a daemon, it does not keep the JVM running once the other
		// threads end.
		setDaemon(true);
	}

	public static synchronized CoreService getInstance() {
		if (instance == null) {
			instance = new CoreService();
		}
		return instance;
	}

	public final void addListener(Command command) {
		registerCommand(command);
	}

	/**
	 * A second command with the same command string replaces the first. The TreeMap keeps commands
	 * sorted by that string, which is the order getHelp lists them in.
	 */
	public final void registerCommand(Command command) {
		synchronized (commands) {
			commands.put(command.getCommandString(), command);
		}
	}

	@Override
	public final void run() {
		ServerSocket server;
		try {
			server = new ServerSocket(PORT, 50, InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
		} catch (IOException e) {
			log.error("Console could not listen on port " + PORT, e);
			return;
		}
		log.info("Console listening on 127.0.0.1:" + PORT);
		while (true) {
			try {
				Socket socket = server.accept();
				Thread session = new Thread(new Session(socket), "CoreService session");
				session.setDaemon(true);
				session.start();
			} catch (IOException e) {
				log.error("Console accept failed", e);
			}
		}
	}

	private Command getCommand(String name) {
		synchronized (commands) {
			return commands.get(name);
		}
	}

	private String getHelp() {
		StringBuilder help = new StringBuilder("commands:\r\n");
		synchronized (commands) {
			for (Command command : commands.values()) {
				help.append(command.getCommandString()).append(' ').append(command.doc()).append("\r\n");
			}
		}
		return help.append("exit").append("\r\n").toString();
	}

	/**
	 * Converts the words after the command to the command's argument types; null when there are
	 * none. A null type takes the word as it is.
	 */
	private static Object[] convertArguments(Command command, String[] words) throws Exception {
		// When the line holds only the command word, null is returned whatever the command's
		// argument types are.
		if (words.length == 1) {
			return null;
		}
		Class[] types = command.getArgumentTypes();
		if (types == null || types.length != words.length - 1) {
			throw new IllegalArgumentException("wrong number of arguments");
		}
		Object[] args = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			String word = words[i + 1];
			if (types[i] == null || types[i] == String.class) {
				args[i] = word;
			} else if (types[i] == Boolean.class) {
				// Boolean.valueOf would turn any other word into false, so only true or false, in
				// any letter case, is accepted.
				if (!word.equalsIgnoreCase("true") && !word.equalsIgnoreCase("false")) {
					throw new IllegalArgumentException("not a boolean: " + word);
				}
				args[i] = Boolean.valueOf(word);
			} else {
				// Other types go through their public static valueOf(String). For example,
				// Integer.class with "42" gives Integer 42. Any failure here reaches the session
				// as invalid arguments.
				args[i] = types[i].getMethod("valueOf", String.class).invoke(null, word);
			}
		}
		return args;
	}

	/**
	 * One client connection.
	 */
	private final class Session implements Runnable {

		private final Socket socket;

		private OutputStream out;

		Session(Socket socket) {
			this.socket = socket;
		}

		private void write(String text) throws IOException {
			out.write(text.getBytes("UTF-8"));
			out.flush();
		}

		@Override
		public final void run() {
			try {
				out = socket.getOutputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				while (true) {
					write("> ");
					String line = in.readLine();
					if (line == null) {
						break;
					}
					line = line.trim();
					if (line.length() == 0) {
						continue;
					}
					// Runs of whitespace count as one separator, so "set  5 true" gives the words
					// set, 5 and true.
					String[] words = line.split("\\s+");
					if (words[0].equals("exit")) {
						break;
					}
					Command command = getCommand(words[0]);
					if (command == null) {
						write("unknown command: " + words[0] + "\r\n" + getHelp());
						continue;
					}
					Object[] args;
					try {
						args = convertArguments(command, words);
					} catch (Exception e) {
						write("invalid arguments (" + e.getMessage() + "), usage: "
								+ command.getCommandString() + " " + command.doc() + "\r\n");
						continue;
					}
					try {
						// The command's return value is not used. A RuntimeException is logged and
						// reported and the session goes on, while an IOException from writing ends
						// the session.
						command.execute(out, args);
					} catch (RuntimeException e) {
						log.error("Console command " + words[0] + " failed", e);
						write("error: " + e + "\r\n");
						continue;
					}
					write("ok\r\n");
				}
			} catch (IOException e) {
				log.info("Console session ended: " + e.getMessage());
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
