/*
 * Tests the management interface client against a thread that plays openvpn's side of the socket.
 * In connect(), a server socket on a free port accepts the client, sends the greeting and expects
 * "state on", then "state". It answers with a state block. The test then joins the thread and
 * calls client.start(). A listener puts each event type into the events queue. Each test writes
 * further lines through toClient and reads the client's commands with expect(), in the order the
 * client sends them. close() shuts both sockets after each case.
 */
package drarania.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import drarania.Drarania;
import drarania.events.ManagementEvent;
import drarania.events.ManagementEventListener;
import drarania.util.Logger;

/**
 * The management interface client against a scripted openvpn side: the response handlers'
 * reading of replies, blocks and real-time lines, the states turned into events, and signals.
 */
class ManagementClientTest {
	ServerSocket server;
	/**
	 * peer, fromClient and toClient are set on the openvpn thread; the tests use them after
	 * connect() has joined that thread.
	 */
	Socket peer;
	BufferedReader fromClient;
	PrintWriter toClient;
	ManagementClient client;
	final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	@BeforeEach
	void connect() throws Exception {
		// the handlers log through the program's logger, which main() sets
		Field f = Drarania.class.getDeclaredField("logger");
		f.setAccessible(true);
		f.set(null, Logger.getInstance());
		server = new ServerSocket(0);
		client = new ManagementClient(null, server.getLocalPort());
		client.addListener(new ManagementEventListener() {
			public void onEvent(ManagementEvent event) {
				events.add(event.getType());
			}
		});
		Thread openvpn = new Thread(() -> {
			try {
				// accept() blocks until client.connect() on the test thread reaches it.
				peer = server.accept();
				fromClient = new BufferedReader(new InputStreamReader(peer.getInputStream()));
				// Autoflush means each println reaches the client at once.
				toClient = new PrintWriter(peer.getOutputStream(), true);
				toClient.println(">INFO:OpenVPN Management Interface Version 3");
				expect("state on");
				toClient.println("SUCCESS: real-time state notification set to ON");
				expect("state");
				// a real-time line inside the state block is handled without ending the block
				toClient.print("1700000000,WAIT,,,,,,\n>STATE:1700000001,ASSIGN_IP,,10.89.0.2,,,,\n"
						+ "1700000002,ADD_ROUTES,,,,,,\nEND\n");
				toClient.flush();
			} catch (Exception e) {
				events.add("server failed: " + e);
			}
		});
		openvpn.start();
		assertTrue(client.connect());
		// After the join, the scripted exchange has been written; start() then begins reading the
		// lines that follow.
		openvpn.join(5000);
		client.start();
	}

	/**
	 * The next line the client writes must equal command exactly; a blocked read holds the test
	 * until it arrives.
	 */
	void expect(String command) throws Exception {
		assertEquals(command, fromClient.readLine());
	}

	/**
	 * Returns null if no event comes within 5 seconds, which makes the following assertEquals
	 * fail.
	 */
	String next() throws InterruptedException {
		return events.poll(5, TimeUnit.SECONDS);
	}

	@AfterEach
	void close() throws Exception {
		peer.close();
		server.close();
	}

	@Test
	void stateBlockAndRealtimeStatesBecomeEvents() throws Exception {
		// The events from the setup block come first, and the WAIT line produced no event.
		assertEquals("assignip", next());
		assertEquals("addroutes", next());
		toClient.println(">STATE:1700000003,CONNECTED,SUCCESS,10.89.0.2,127.0.0.1,1194,,");
		// The BYTECOUNT line yields no event. The second CONNECTED line carries ERROR and becomes
		// "error", not "connected".
		toClient.println(">BYTECOUNT:100,200");
		toClient.println(">STATE:1700000004,RECONNECTING,ping-restart,,,,,");
		toClient.println(">STATE:1700000005,CONNECTED,ERROR,10.89.0.2,127.0.0.1,1194,,");
		assertEquals("connected", next());
		assertEquals("reconnecting", next());
		assertEquals("error", next());
	}

	@Test
	void job14SigUsr1AndDisconnectAreSentAsSignals() throws Exception {
		// Signal 3 is sent as SIGUSR1.
		client.sendSignal(3);
		expect("signal SIGUSR1");
		toClient.println("SUCCESS: signal SIGUSR1 thrown");
		client.disconnect();
		expect("signal SIGTERM");
		// the reply to the signal was consumed by its handler, so later states still arrive
		toClient.println("ERROR: unknown");
		toClient.println(">STATE:1700000006,RECONNECTING,SIGUSR1,,,,,");
		// The setup block's events are still at the head of the queue, ahead of the RECONNECTING
		// state.
		assertEquals("assignip", next());
		assertEquals("addroutes", next());
		assertEquals("reconnecting", next());
	}

	@Test
	void passwordRequestIsAnsweredWithTheDeviceCredentials() throws Exception {
		// The client answers with a username line and then a password line, both quoting the auth
		// type Auth; the values are not checked.
		toClient.println(">PASSWORD:Need 'Auth' username/password");
		assertTrue(fromClient.readLine().startsWith("username \"Auth\" \""));
		assertTrue(fromClient.readLine().startsWith("password \"Auth\" \""));
	}
}
