package drarania.connection.preflight;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import drarania.connection.config.ConfigList;
import drarania.util.EncryptedFileOpener;
import drarania.util.Environment;

/** Parsing of the encrypted server list (servers.conf.spf in the app data folder). */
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
}
