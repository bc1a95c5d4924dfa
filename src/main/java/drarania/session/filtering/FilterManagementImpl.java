/*
 * Sends HTTP GET requests to two fixed service endpoints, one to apply a numbered filter scheme
 * and one to reconfigure, and reports every failure as a FilterException. applyFilter and
 * reconfigure run the same steps: build the URL, send the Environment user agent, require status
 * 200, then require the first body line to be exactly "Success". Malformed URLs and I/O errors are
 * logged through the shared Logger and rethrown wrapped. Instances come only from create(), which
 * fixes both endpoints.
 */
package drarania.session.filtering;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import drarania.util.Environment;
import drarania.util.Logger;

public class FilterManagementImpl implements FilterManagement {

  private static final Logger log = Logger.getInstance();

  /**
   * Base for applyFilter; the scheme is appended as a query parameter, so scheme 24 gives
   * "...?filter=24".
   */
  private final String filterUrl;

  private final String disableUrl;

  /**
   * Private, so create() is the only way to build an instance.
   */
  private FilterManagementImpl(String filterUrl, String disableUrl) {
    this.filterUrl = filterUrl;
    this.disableUrl = disableUrl;
  }

  public static FilterManagementImpl create() {
    return new FilterManagementImpl("http://cdn.wavegate.example/service/filter.php",
        "http://cdn.wavegate.example/service/disable.php");
  }

  public final void applyFilter(int scheme) throws FilterException {
    String request = filterUrl + "?filter=" + scheme;
    try {
      log.log("Sending request to: " + request);
      URL url = new URL(request);
      HttpURLConnection con = (HttpURLConnection) url.openConnection();
      con.addRequestProperty("User-Agent", Environment.getUserAgent());
      // A status other than 200 is logged and reported to the caller as a FilterException.
      if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
        log.log("Response = " + con.getResponseCode() + ": " + con.getResponseMessage());
        throw new FilterException("Response = " + con.getResponseCode());
      }
      InputStream is = con.getInputStream();
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      // Only the first line is compared: a body of "Success" followed by more lines passes, while
      // an empty body makes readLine return null and fails with "Unexpected response: null".
      String response = br.readLine();
      br.close();
      if (!"Success".equals(response)) {
        throw new FilterException("Unexpected response: " + response);
      } else {
        // everything is fine
        log.log("Successfully disabled filters");
      }
    } catch (MalformedURLException e) {
      // MalformedURLException extends IOException, so it has to be caught before the IOException
      // clause; it is raised by new URL before any connection opens.
      log.log(request + " is not a valid URL");
      throw new FilterException(e);
    } catch (IOException e) {
      log.logError("Error reading " + request, e);
      throw new FilterException(e);
    }
  }

  @Override
  public final void applyDefaultFilter() throws FilterException {
    // Delegates with the fixed scheme 24, so it fails in the same ways as applyFilter.
    applyFilter(24);
  }

  /**
   * Applies filter scheme 10 and prints any failure.
   */
  public static void main(final String[] args) {
    FilterManagement fm = FilterManagementImpl.create();
    try {
      fm.applyFilter(10);
    } catch (FilterException e) {
      e.printStackTrace();
    }
  }

  @Override
  public final void reconfigure() throws FilterException {
    // This endpoint is requested as is, with no query parameters; otherwise the steps match
    // applyFilter.
    String request = disableUrl;
    try {
      log.log("Sending request to: " + request);
      URL url = new URL(request);
      HttpURLConnection con = (HttpURLConnection) url.openConnection();
      con.addRequestProperty("User-Agent", Environment.getUserAgent());
      if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
        log.log("Response = " + con.getResponseCode() + ": " + con.getResponseMessage());
        throw new FilterException("Response = " + con.getResponseCode());
      }

      InputStream is = con.getInputStream();
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      String response = br.readLine();
      br.close();

      if (!"Success".equals(response)) {
        throw new FilterException("Unexpected response: " + response);
      } else {
        // everything is fine
        log.log("Successfully reconfigured");
      }
    } catch (MalformedURLException e) {
      log.log(request + " is not a valid URL");
      throw new FilterException(e);
    } catch (IOException e) {
      log.logError("Error reading " + request, e);
      throw new FilterException(e);
    }

  }

}
