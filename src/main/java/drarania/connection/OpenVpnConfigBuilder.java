/*
 * Builds an OpenVPN client config as one string in toString. It writes fixed client directives,
 * the proxy's text, a resolv-retry line from ConfigurationManager, a win-sys line when the OS type
 * is 0, and the server list's text. Credentials follow as inline blocks. When servers requires
 * auth it adds auth-user-pass, an embedded CA and the user's cert and key files. Otherwise it
 * decrypts the CA, cert and key from the app data directory and adds tls-auth. A file that cannot
 * be read is logged and its block is left empty or partial.
 */
package drarania.connection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import drarania.config.ProxySettings;
import drarania.connection.config.ConfigList;
import drarania.util.Environment;
import drarania.util.EncryptedFileOpener;
import drarania.util.Logger;

/**
 * Builds OpenVPN client config text from its fields. proxy and servers must be non-null.
 * It returns null only when the EncryptedFileOpener cannot be created.
 */
public final class OpenVpnConfigBuilder {
	private static final Logger LOGGER = Logger.getInstance();
	/**
	 * Its toString output goes into the config unchanged, right after the fixed directives.
	 */
	ProxySettings proxy;
	/**
	 * Supplies the server lines through toString, and requiresAuth chooses which credential branch
	 * is used.
	 */
	ConfigList servers;
	File caFile;
	/**
	 * Copied line by line into the cert block, but only when servers requires auth.
	 */
	File certFile;
	/**
	 * Copied line by line into the key block, but only when servers requires auth.
	 */
	File keyFile;

	@Override
	public final String toString() {
		// Directives appear in the order of these append calls, and each one ends with "\n".
		StringBuilder config = new StringBuilder();

		config.append("client\n");

		config.append("nobind\n");
		config.append("persist-key\n");

		config.append("cipher AES-128-CBC # AES" + "\n");

		config.append("comp-lzo" + "\n");
		config.append("dev tun" + "\n");
		config.append("reneg-sec 0" + "\n");
		config.append("hand-window 20" + "\n");
		config.append("connect-retry-max 5" + "\n");

		config.append(this.proxy.toString());

		// -1, which DisconnectThread sets, selects the default of 3. Any other value is
		// used as the count, so 5 gives "resolv-retry 5".
		if (drarania.config.ConfigurationManager.getInstance().getResolvRetry() == -1)
			config.append("resolv-retry 3" + "\n");
		else {
			config.append("resolv-retry "
					+ drarania.config.ConfigurationManager.getInstance().getResolvRetry() + "\n");
		}
		if (Environment.getOsType() == 0) {
			config.append("win-sys env" + "\n");
		}
		config.append(this.servers.toString());

		// Auth servers get the embedded CA and the user's own certFile and keyFile; others get the
		// decrypted default CA, cert and key plus tls-auth.
		if (this.servers.requiresAuth()) {
			config.append("auth-user-pass" + "\n");
			config.append("<ca>" + "\n");
			// The CA is embedded as a PEM literal, so this branch needs no CA file on disk.
			config.append("-----BEGIN CERTIFICATE-----\nMIIGxzCCBK+gAwIBAgIJALmvatzvSKEbMA0GCSqGSIb3DQEBBQUAMIGdMRUwEwYD\nVQQKDAxTcG90Zmx1eCBJbmMxIzAhBgkqhkiG9w0BCQEWFHN1cHBvcnRAc3BvdGZs\ndXguY29tMRYwFAYDVQQHDA1OZXcgWW9yayBDaXR5MREwDwYDVQQIDAhOZXcgWW9y\nazELMAkGA1UEBhMCVVMxJzAlBgNVBAMMHlNwb3RmbHV4IENlcnRpZmljYXRlIEF1\ndGhvcml0eTAeFw0xMzAyMTQxOTQzMjRaFw0yMzAyMTIxOTQzMjRaMIGdMRUwEwYD\nVQQKDAxTcG90Zmx1eCBJbmMxIzAhBgkqhkiG9w0BCQEWFHN1cHBvcnRAc3BvdGZs\ndXguY29tMRYwFAYDVQQHDA1OZXcgWW9yayBDaXR5MREwDwYDVQQIDAhOZXcgWW9y\nazELMAkGA1UEBhMCVVMxJzAlBgNVBAMMHlNwb3RmbHV4IENlcnRpZmljYXRlIEF1\ndGhvcml0eTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBANC0CxmBtXwK\nu7Hz6CDvW5CdO2mNnZzcinp6JVpiKccpzA71CRXgwB8cGrkMcE9uM72fE9/x6xsq\nY41e90KGtwSsa29CqfikvHUrXDTu/eRhn8idOquWtr3qwGudYNshm7eO5YXH+rku\n/zA1Gy/KwWKRb6lVxpIQCnDhJEwoPnQuQupJkNyvYhynP5OgnlXyvtwIzHWpzLqq\n3YPzFdM8cyhJeJIqq4KdEi9I8stFsadMqEWzVgFcD1nt4OcKH/8HCEtSibFdDw23\noi0vK10KLJL9eRr0euW8/MZKgiR2p7BbaZ/zIZzGp0UIV/ft93BjUYYAoM0eCCCk\nZBkuHQvMKXJDQ81eMkw4Cw8L1pkx4LL4gS2SYT3y4f0tfGLxM0vJnhTXK5S6V52B\nxvIu9vYSaNDhjo55+CrFiuW44pxeZ7TzQCK5ZvR6ZwC09c1/OA4Mno0dcm3uOY3U\nowMFi+/VgXg+YxU2vLeSScQ0caRBwocMUM2nwq2CIZeIg5+yrGJDf0w8pjkbJgyP\nvqdoIjHbpwSHPUYD7vBpHJ1BBPxpNjTNsZ/EaPmzc8NoL1BgNACdCrThJtPKkjxZ\ndbPmpJdaKdDH8GtLnzNVsuJBrDfqXR8dg8myJtoQtJF+5VxdC33B5BQNle6KT9OG\nTayXvYkcW3ewUwnzoTFxzmEbF9YVCZSRAgMBAAGjggEGMIIBAjAMBgNVHRMEBTAD\nAQH/MB0GA1UdDgQWBBS1Y/CYzASlESqjdv5JrkxarUYQSDCB0gYDVR0jBIHKMIHH\ngBS1Y/CYzASlESqjdv5JrkxarUYQSKGBo6SBoDCBnTEVMBMGA1UECgwMU3BvdGZs\ndXggSW5jMSMwIQYJKoZIhvcNAQkBFhRzdXBwb3J0QHNwb3RmbHV4LmNvbTEWMBQG\nA1UEBwwNTmV3IFlvcmsgQ2l0eTERMA8GA1UECAwITmV3IFlvcmsxCzAJBgNVBAYT\nAlVTMScwJQYDVQQDDB5TcG90Zmx1eCBDZXJ0aWZpY2F0ZSBBdXRob3JpdHmCCQC5\nr2rc70ihGzANBgkqhkiG9w0BAQUFAAOCAgEAkMYC76DlxdeMaVan2eIsR52BEAR4\n72F3eicZJHh4nAeZIhbDLt/G2iKhhBsMS5ZsJ3vGX8w4YYWAzd3FjEbeKyCq0MzZ\nn+maGBIGzLXPVA00tDUJ/ffIofApbjOVbIbGMfJ2rsoUGdnaTBM3o5RODY/eYQ5d\nJoJEz5oUUDcLGjVhEcwjUz2W0dor35xNgLXcpm9pybSlPwNbDgmv9WXeUZLkB4JI\nZjZG+cC6BhsLlFfVzzajIPG2y4vBEq/4+xvw86elcoi8wnbq+CmPd+m1C0AzXsQr\nS6oTCaotLwL93i0FGLR9cd6hhvCYkOX1BEz/zV9yc+hdM4Rtyn1VwivPN1oLQ5nl\nXDpuveTNK6PFztmBGyprz8F1z3YG+GWoIEeTLx6Xv5cVCMOGtBM5MyzswoS6d/a3\n4p9iGDMXS5XsL7rZ6z22pSXmYBeoC6DVe+b6VGFx6YIwU9tQbe49Ftdiv/lif1qT\nkjsw8RK0LuTwWuLh/mX9oxc4Gn6wccDBm8vzh/8LjSDfR+NFrSiKAVLNTwhojI7R\nbv43YRE7nbo8mA/wgl5G1ALcr3Vcad71wniN6Lu1/MA5uMroV0GmsrR7ttPlYB3Y\nw1qxbHUoUeLTJEJQVh4KNQAnTamH859iQEjZu06ObHzlbBZZ66ZIX/fL/jMABZtK\neStb0zW/yanqNj0=\n-----END CERTIFICATE-----\n");
			config.append("</ca>" + "\n");

			config.append("<cert>" + "\n");
			try {
				// Each line is written with its own newline, so the PEM keeps its line layout
				// between the tags.
				BufferedReader reader = new BufferedReader(new FileReader(this.certFile));
				while (reader.ready()) {
					config.append(reader.readLine()).append("\n");
				}
				reader.close();
			} catch (IOException e) {
				// On a read error the closing tag is still written, with any lines copied before
				// the failure inside it.
				LOGGER.error("Could not add user cert to ovpn config", e);
			}
			config.append("</cert>" + "\n");
			config.append("<key>" + "\n");
			try {
				BufferedReader reader = new BufferedReader(new FileReader(this.keyFile));
				while (reader.ready()) {
					config.append(reader.readLine()).append("\n");
				}
				reader.close();
			} catch (IOException e) {
				LOGGER.error("Could not adduser key to ovpn config", e);
			}
			config.append("</key>" + "\n");
		} else {
			try {
				// One opener serves all three encrypted files. A NoSuchAlgorithmException anywhere
				// in this block returns null and drops all text built so far.
				EncryptedFileOpener opener = new EncryptedFileOpener("FILE_KEY_PLACEHOLDER");

				config.append("<ca>" + "\n");
				try {
					// All three default files sit in the directory from getAppDataPath and have
					// the .spf suffix.
					BufferedReader reader = opener.open(
							new File(Environment.getAppDataPath(), "default.ca.spf"));
					while (reader.ready()) {
						config.append(reader.readLine()).append("\n");
					}
					reader.close();
				} catch (IOException e) {
					LOGGER.error("Could not add user cert to ovpn config", e);
				}
				config.append("</ca>" + "\n");

				config.append("<cert>" + "\n");
				try {
					BufferedReader reader = opener.open(
							new File(Environment.getAppDataPath(), "default.crt.spf"));
					while (reader.ready()) {
						config.append(reader.readLine()).append("\n");
					}
					reader.close();
				} catch (IOException e) {
					LOGGER.error("Could not add user cert to ovpn config", e);
				}
				config.append("</cert>" + "\n");

				config.append("<key>" + "\n");
				try {
					BufferedReader reader = opener.open(
							new File(Environment.getAppDataPath(), "default.key.spf"));
					while (reader.ready()) {
						config.append(reader.readLine()).append("\n");
					}
					reader.close();
				} catch (IOException e) {
					LOGGER.error("Could not adduser key to ovpn config", e);
				}
				config.append("</key>" + "\n");
				// Only the non-auth branch adds tls-auth, and it names ta.key by a relative path
				// rather than inlining it.
				config.append("tls-auth ta.key 1" + "\n");
			} catch (NoSuchAlgorithmException e) {
				LOGGER.info("Could not decrypt ovpn key");
				return null;
			}
		}

		// Reached in both branches, even when some file reads failed.
		return config.toString();
	}
}
