package drarania.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Copies the lines of a stream, each prefixed with a tag, to a print stream until the stream ends.
 */
public class StreamPump extends Thread {

  private final InputStream in;
  private final PrintStream out;
  private final String tag;

  public StreamPump(InputStream in, PrintStream out, String tag) {
    this.in = in;
    this.out = out;
    this.tag = tag;
    setDaemon(true);
  }

  @Override
  public final void run() {
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(in));
      String line;
      while ((line = reader.readLine()) != null) {
        out.println(tag + "> " + line);
      }
    } catch (IOException e) {
      // the process went away
    }
    out.flush();
  }
}
