package drarania.connection.preflight;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import drarania.config.ConfigurationManager;
import drarania.connection.config.ConfigList;
import drarania.util.EncryptedFileOpener;
import drarania.util.Environment;
import drarania.util.net.DNSService;

/** Parsing of the encrypted server list (servers.conf.spf in the app data folder), DNS lookups. */
class ServerListTest {
	final File list = new File(Environment.getAppDataPath(), "servers.conf.spf");

	ConfigList read(boolean udp) throws Throwable {
		Method m = ServerConfigManager.class.getDeclaredMethod("readServerList", boolean.class);
		m.setAccessible(true);
		try {
			return (ConfigList) m.invoke(new ServerConfigManager(), udp);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	@AfterEach
	void remove() {
		list.delete();
	}

	@Test
	void entriesAreSortedIntoDomainsFluxAndAddresses() throws Throwable {
		list.getParentFile().mkdirs();
		String text = "vpn.example 1194 udp\n10.1.2.3 443 TCP\n\nmalformed line\n";
		new EncryptedFileOpener("ENCRYPTION_KEY").encrypt(new ByteArrayInputStream(text.getBytes()),
				new FileOutputStream(list));
		ConfigList all = read(true);
		// domain, flux UDP, flux TCP, address
		assertEquals(4, all.size());
		assertEquals(1, all.countResolvable(), "only the address resolves before testing");
		// without UDP, the UDP domain and the UDP flux entry are left out
		assertEquals(2, read(false).size());
	}

	@Test
	void addressLookupStopsAtTheRequiredCountOrTheTries() throws Exception {
		// a DNS server of the test's own, on port 53 of a loopback address that no stand-in uses
		InetAddress local = InetAddress.getByAddress(new byte[] { 127, 53, (byte) new Random().nextInt(256), 2 });
		DatagramSocket server = new DatagramSocket(53, local);
		Thread answers = new Thread(() -> {
			byte[] q = new byte[512];
			try {
				for (int n = 1;; n++) {
					DatagramPacket p = new DatagramPacket(q, q.length);
					server.receive(p);
					int end = 12;
					while (q[end] != 0)
						end += q[end] + 1;
					// the query's id and question, then one A record with a new address each time
					ByteBuffer r = ByteBuffer.allocate(end + 21).put(q, 0, 2).putShort((short) 0x8180)
							.putShort((short) 1).putShort((short) 1).putInt(0).put(q, 12, end - 7)
							.putShort((short) 0xC00C).putInt(0x10001).putInt(0).putShort((short) 4).putInt(0x0A000000 + n);
					server.send(new DatagramPacket(r.array(), r.capacity(), p.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed
			}
		});
		answers.setDaemon(true);
		answers.start();
		ConfigurationManager config = ConfigurationManager.getInstance();
		String before = config.getDnsServer();
		try {
			config.setProperty("sys.dnsServer", local.getHostAddress());
			assertEquals(3, new DNSService().lookupAddresses("vpn.example", 3, 40).size());
			assertEquals(2, new DNSService().lookupAddresses("vpn.example", 5, 2).size());
		} finally {
			config.setProperty("sys.dnsServer", before);
			server.close();
		}
	}
}
