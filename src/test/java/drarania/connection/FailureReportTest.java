/*
 * Drives two failure paths through the ConnectionManager singleton and collects what a test
 * listener receives in a queue. A missing server file arrives through onErrorMessage. An openvpn
 * error line arrives through onError as its code and translated message. Before anything runs, the
 * static logger is set by reflection and Drarania.getConfig() loads the translations. Because the
 * manager and config are shared, finally removes the listener and restores the openvpn folder.
 */
package drarania.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import drarania.Drarania;
import drarania.config.ConfigurationManager;
import drarania.config.ProxySettings;
import drarania.connection.config.ConfigList;
import drarania.util.Environment;
import drarania.util.Logger;
import drarania.util.i18n.Localizer;

/**
 * Job 5: failures reach the connection listeners, which hand them to the Connection Failure
 * dialog: a missing server list, and an openvpn error line mapped to its code.
 */
class FailureReportTest {
	@Test
	void job05FailuresAreReported(@TempDir File dir) throws Exception {
		// Sets the program's static logger, which main() would otherwise set.
		Field logger = Drarania.class.getDeclaredField("logger");
		logger.setAccessible(true);
		logger.set(null, Logger.getInstance());
		ConfigurationManager config = Drarania.getConfig(); // sets up the translations, as main() does
		ConnectionManager cm = ConnectionManager.getInstance();
		cm.setSettings(config);
		// A blocking queue lets the test wait, with a timeout, for messages delivered on other
		// threads.
		BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		ConnectionListener l = new ConnectionListener() {
			public void onStateChanged(ConnectionStatus from, ConnectionStatus to) {
			}

			public void onErrorMessage(String msg) {
				got.add(msg);
			}

			public void onError(String msg, int code, boolean restartable) {
				// onError is folded into one string, "code message", so one poll can check both
				// parts.
				got.add(code + " " + msg);
			}
		};
		cm.addConnectionListener(l);
		String openVpnDir = config.getOpenVpnDir();
		try {
			// Deleting the server file makes ServerLocateThread report the missing list; run() is
			// called directly, so it runs on this thread.
			new File(Environment.getAppDataPath(), config.getServerFile()).delete();
			new ServerLocateThread(cm, "conn", true).run();
			assertEquals("The server config file could not be found.", got.poll(10, TimeUnit.SECONDS));

			// the openvpn folder has a space in its path, as "Program Files" does
			File home = new File(dir, "open vpn");
			home.mkdir();
			File openvpn = new File(home, "openvpn");
			Files.write(openvpn.toPath(), "#!/bin/sh\necho 'HTTP proxy returned bad status'\nsleep 1\n".getBytes());
			openvpn.setExecutable(true);
			config.setOpenVpnDir(home.getPath());
			// launchOpenVpn needs a proxy profile and a server list, so an empty ConfigList is set
			// into the private serverConfig field.
			cm.profile = ProxySettings.fromSettings();
			Field list = ConnectionManager.class.getDeclaredField("serverConfig");
			list.setAccessible(true);
			list.set(cm, new ConfigList());
			cm.launchOpenVpn();
			String error = got.poll(20, TimeUnit.SECONDS);
			// The expected string is code 6 followed by the translation of error.proxy.badstatus.
			assertTrue(error != null && error.startsWith("6 ")
					&& error.endsWith(Localizer.getInstance().translate("error.proxy.badstatus")), error);
		} finally {
			cm.listeners.remove(l);
			config.setOpenVpnDir(openVpnDir);
		}
	}
}
