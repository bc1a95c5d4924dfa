/*
 * Checks the openvpn proxy line that ProxySettings.fromSettings() builds from the shared
 * ConfigurationManager, in each mode, and checks that proxy credentials are stored encrypted.
 * Tests change the settings through setters and compare toString() with the expected line. Because
 * the singleton outlives each case, reset() sets the proxy and auth back to "none", clears the
 * JVM's proxy properties and deletes the stored credentials.
 */
package drarania.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Proxy settings as openvpn gets them, and the proxy credentials kept encrypted (job 7). */
class ProxySettingsTest {
	/**
	 * This is the process-wide singleton, so changes made here are seen by every other test until
	 * reset() undoes them.
	 */
	final ConfigurationManager cm = ConfigurationManager.getInstance();

	@AfterEach
	void reset() {
		cm.setProxy("none");
		cm.setProxyAuth("none");
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		ProxyAuth.delete();
	}

	@Test
	void modesGiveTheOpenVpnProxyLine() {
		// Mode "none" gives a disabled profile and an empty line.
		assertFalse(ProxySettings.fromSettings().isEnabled());
		assertEquals("", ProxySettings.fromSettings().toString());
		cm.setProxy("custom");
		// The leading and trailing spaces in address and port are trimmed away in the line.
		cm.setProxyAddress(" proxy.example ");
		cm.setProxyPort("3128 ");
		assertTrue(ProxySettings.fromSettings().isEnabled());
		assertEquals("http-proxy proxy.example 3128\n", ProxySettings.fromSettings().toString());
		// auto: the system's proxy for the test URLs, nothing when there is none
		cm.setProxy("auto");
		assertFalse(ProxySettings.fromSettings().isEnabled());
		// In "auto" mode the proxy comes from the JVM's http.proxyHost and http.proxyPort
		// properties.
		System.setProperty("http.proxyHost", "127.0.0.9");
		System.setProperty("http.proxyPort", "8081");
		assertEquals("http-proxy 127.0.0.9 8081\n", ProxySettings.fromSettings().toString());
	}

	@Test
	void credentialsAreStoredEncryptedAndHandedToOpenVpnAsAFile() throws Exception {
		new File(drarania.Drarania.getHomeDir()).mkdirs();
		// Credentials go to pa.pwd in the home dir. The file must not hold the plain password, yet
		// load() gives it back.
		ProxyAuth.save("alice", "s3cret");
		File stored = new File(drarania.Drarania.getHomeDir(), "pa.pwd");
		assertFalse(new String(Files.readAllBytes(stored.toPath())).contains("s3cret"));
		assertEquals("s3cret", ProxyAuth.load().password);
		cm.setProxy("custom");
		cm.setProxyAddress("proxy.example");
		cm.setProxyPort("3128");
		// With auth "file", a quoted file path is added to the line; the file holds the user name
		// and password on separate lines.
		cm.setProxyAuth("file");
		String line = ProxySettings.fromSettings().toString();
		assertTrue(line.startsWith("http-proxy proxy.example 3128 \""), line);
		// The path is taken from between the first and last quote, so a path with spaces survives.
		File exported = new File(line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')));
		assertEquals("alice\ns3cret\n", new String(Files.readAllBytes(exported.toPath())));
	}
}
