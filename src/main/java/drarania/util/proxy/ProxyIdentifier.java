package drarania.util.proxy;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Finds the HTTP proxy that the system's proxy selector gives for a URL, and keeps the last one
 * found.
 */
public final class ProxyIdentifier {

	private static String host = null;
	private static int port = 0;

	private ProxyIdentifier() {
	}

	/**
	 * Returns true when the selector names an HTTP proxy for the URL; host and port then hold it.
	 */
	public static synchronized boolean detect(final String url) throws URISyntaxException {
		host = null;
		port = 0;
		for (Proxy proxy : ProxySelector.getDefault().select(new URI(url))) {
			if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
				InetSocketAddress address = (InetSocketAddress) proxy.address();
				host = address.getHostString();
				port = address.getPort();
				return true;
			}
		}
		return false;
	}

	public static boolean usesProxy(final String url) throws URISyntaxException { return detect(url); }

	public static synchronized String getHost() {
		return host;
	}

	public static String getProxyHost() { return getHost(); }

	public static synchronized int getPort() {
		return port;
	}

	public static int getProxyPort() { return getPort(); }
}
