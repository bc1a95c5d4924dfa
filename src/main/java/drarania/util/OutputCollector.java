package drarania.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads a stream to its end on its own thread and keeps the text.
 */
public class OutputCollector extends Thread {

  private final InputStream in;
  private final StringBuffer output = new StringBuffer();
  private boolean waited = false;

  public OutputCollector(InputStream in) {
    this.in = in;
    setDaemon(true);
  }

  @Override
  public final void run() {
    try {
      Reader reader = new InputStreamReader(in);
      char[] buf = new char[4096];
      int n;
      while ((n = reader.read(buf)) != -1) {
        output.append(buf, 0, n);
      }
    } catch (IOException e) {
      // the process went away
    }
  }

  /**
   * The text read so far. The first call waits up to a second for the rest of the stream, which
   * has normally ended when the process has.
   */
  public final String getOutput() {
    if (!waited) {
      waited = true;
      try {
        join(1000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    return output.toString();
  }
}
