/*
 * Opens an HTTP connection to one URL with ten-second connect and read limits and the program's
 * user agent, reads the whole body as UTF-8 lines, and returns them joined.
 */
package drarania.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the body of a URL as text.
 */
public class UrlFetcher {

  /**
   * Used for both the connect limit and the per-read limit, so a slow body can take longer than
   * this in total.
   */
  private static final int TIMEOUT_MILLIS = 10000;

  private final String url;

  public UrlFetcher(String url) {
    this.url = url;
  }

  /**
   * Returns the body, lines joined by "\n" without a trailing newline.
   */
  public final String fetch() throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(TIMEOUT_MILLIS);
    connection.setReadTimeout(TIMEOUT_MILLIS);
    connection.setRequestProperty("User-Agent", Environment.getUserAgent());
    BufferedReader reader =
        new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
    try {
      StringBuilder body = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        // Each line after text already exists gets a separator before it, so there is no trailing
        // newline.
        if (body.length() > 0) {
          body.append('\n');
        }
        body.append(line);
      }
      return body.toString();
    } finally {
      // Reader close and disconnect run whether reading ends normally or throws.
      reader.close();
      connection.disconnect();
    }
  }
}
