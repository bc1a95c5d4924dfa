/*
 * Independent checks of static helpers and of Logger. They cover version comparison, encryption
 * round trips with EncryptedFileOpener, log file overwrite and same-second starts, and path
 * escaping for the openvpn command line. Files go either to a JUnit temp dir or to the app data
 * folder. The one test that changes os.name restores it in finally.
 */
package drarania.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import drarania.connection.ConnectionManager;

/** Version comparison, the encrypted files, the command-line path escaping and the log file. */
class UtilRulesTest {
	@Test
	void versionOlderComparesNumbersPartByPart() {
		// Parts are compared as numbers, so 2 < 10 makes "1.2" older than "1.10". With an equal
		// prefix, the longer second version counts as newer. A null first version gives false, and
		// a non-numeric part throws NumberFormatException.
		assertTrue(Environment.isVersionOlder("1.2", "1.10"));
		assertTrue(Environment.isVersionOlder("1.2", "1.2.0"), "a longer newer version wins");
		assertFalse(Environment.isVersionOlder("1.2.1", "1.2"));
		assertFalse(Environment.isVersionOlder("2.0", "1.9.9"));
		assertFalse(Environment.isVersionOlder("1.2", "1.2"));
		assertFalse(Environment.isVersionOlder(null, "1.0"));
		assertThrows(NumberFormatException.class, () -> Environment.isVersionOlder("1.a", "1.b"));
	}

	@Test
	void encryptedFileRoundTripNeedsTheSameKeyName(@TempDir File dir) throws Exception {
		byte[] plain = "vpn.example 1194 udp\nsecond line\n".getBytes();
		File sealed = new File(dir, "list.spf");
		new EncryptedFileOpener("ENCRYPTION_KEY").encrypt(new ByteArrayInputStream(plain), new FileOutputStream(sealed));
		// The sealed file must not contain the plain text; open() reads it back line by line.
		assertFalse(new String(Files.readAllBytes(sealed.toPath())).contains("vpn.example"));
		assertEquals("vpn.example 1194 udp", new EncryptedFileOpener("ENCRYPTION_KEY").open(sealed).readLine());
		File out = new File(dir, "plain");
		new EncryptedFileOpener("ENCRYPTION_KEY").decryptFile(sealed.getPath(), out.getPath());
		assertArrayEquals(plain, Files.readAllBytes(out.toPath()));
		ByteArrayOutputStream ignored = new ByteArrayOutputStream();
		// Decrypting with a different key name throws.
		assertThrows(Exception.class, () -> new EncryptedFileOpener("FILE_KEY_PLACEHOLDER")
				.decrypt(new java.io.FileInputStream(sealed), ignored));
		File tooShort = new File(dir, "short");
		// A 5-byte file is too short to open, which gives an IOException.
		Files.write(tooShort.toPath(), new byte[5]);
		assertThrows(java.io.IOException.class, () -> new EncryptedFileOpener("ENCRYPTION_KEY").open(tooShort));
	}

	@Test
	void logFileOpenedWithoutAppendStartsEmpty() throws Exception {
		File file = new File(Environment.getAppDataPath(), "overwritten.log");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "earlier line\n".getBytes());
		// Opening with append false truncates the existing file.
		Logger.useLogFile(file.getName(), false);
		assertFalse(new String(Files.readAllBytes(file.toPath())).contains("earlier line"));
	}

	@Test
	void aSecondStartInTheSameSecondKeepsTheFirstLog() throws Exception {
		new File(Environment.getAppDataPath()).mkdirs();
		Logger first, second;
		long second0;
		// Repeats until both Loggers are created within one clock second, the case this test is
		// about.
		do {
			second0 = System.currentTimeMillis() / 1000;
			first = new Logger(8);
			first.log("first start");
			second = new Logger(8);
		} while (System.currentTimeMillis() / 1000 != second0);
		first.log("first start goes on");
		// The path is read while both loggers are still open, before either is closed.
		File file = new File(first.logPath);
		String text = new String(Files.readAllBytes(file.toPath()));
		first.close();
		second.close();
		file.delete();
		// The first logger's text must still be in its file after the second logger started.
		assertTrue(text.contains("first start\n"));
	}

	@Test
	void pathsAreEscapedForTheOpenVpnCommandLinePerPlatform() throws Exception {
		// The private escapePath is reached by reflection; it reads os.name on each call, so
		// setting the property changes its result.
		Method escape = ConnectionManager.class.getDeclaredMethod("escapePath", String.class);
		escape.setAccessible(true);
		String os = System.getProperty("os.name");
		try {
			// Without Windows in os.name, spaces are escaped with a backslash and other paths pass
			// through unchanged.
			assertEquals("/a\\ b/c", escape.invoke(null, "/a b/c"));
			assertEquals("/a/b", escape.invoke(null, "/a/b"));
			System.setProperty("os.name", "Windows 10");
			// On Windows, a path with a space is wrapped in quotes; a path without one has its
			// backslashes doubled.
			assertEquals("\"C:\\a b\"", escape.invoke(null, "C:\\a b"));
			assertEquals("C:\\\\a", escape.invoke(null, "C:\\a"));
		} finally {
			System.setProperty("os.name", os);
		}
	}
}
