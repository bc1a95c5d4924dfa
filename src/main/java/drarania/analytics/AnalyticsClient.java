/*
 * Builds a URL-encoded form from a LogEvent and posts it to the analytics URL taken from the
 * configuration. It throws IOException on any failure or on any reply other than 200.
 */
package drarania.analytics;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import drarania.config.ConfigurationManager;
import drarania.util.ClientIDManager;
import drarania.util.Environment;
import drarania.util.events.LogEvent;

/**
 * Sends events to the analytics URL as an HTTP form post: the event name, its attributes and,
 * when authorized, the client id.
 */
public final class AnalyticsClient {
	private static final int TIMEOUT_MILLIS = 10000;

	public final void send(LogEvent event, boolean authorize) throws IOException {
		// For event "connect" with the attribute state=up, the body is event=connect&state=up.
		// Keys and values go through String.valueOf, so a null value is sent as the text null.
		StringBuilder form = new StringBuilder("event=").append(URLEncoder.encode(event.getEventName(), "UTF-8"));
		for (Iterator it = event.getAttributes().entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			form.append('&').append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8"))
					.append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
		}
		if (authorize) {
			// The client id is appended without URL encoding.
			form.append("&id=").append(new ClientIDManager().getClientId());
		}
		byte[] body = form.toString().getBytes("UTF-8");

		URL url = new URL(ConfigurationManager.getInstance().getAnalyticsUrl());
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Connecting, and each read, wait at most 10 seconds.
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setRequestProperty("User-Agent", Environment.getUserAgent());
		OutputStream out = connection.getOutputStream();
		out.write(body);
		out.close();
		int code = connection.getResponseCode();
		connection.disconnect();
		// Any status other than 200, even another 2xx, is an error; the response body is never
		// read.
		if (code != HttpURLConnection.HTTP_OK) {
			throw new IOException("Analytics server answered " + code);
		}
	}
}
