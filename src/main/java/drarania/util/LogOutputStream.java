/*
 * Buffers the bytes it is given and sends each complete line to the Logger.
 */
package drarania.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * An output stream that logs each line written to it.
 */
public class LogOutputStream extends OutputStream {

  private final Logger log;
  private final ByteArrayOutputStream line = new ByteArrayOutputStream();

  public LogOutputStream(Logger log) {
    this.log = log;
  }

  @Override
  public final synchronized void write(int b) {
    // A carriage return is dropped, so a CRLF line is logged once, with no trailing '\r'.
    if (b == '\n') {
      flushLine();
    } else if (b != '\r') {
      line.write(b);
    }
  }

  @Override
  public final synchronized void flush() {
    // Only a pending partial line is logged, so a flush right after a newline adds no empty entry.
    if (line.size() > 0) {
      flushLine();
    }
  }

  @Override
  public final void close() {
    flush();
  }

  private void flushLine() {
    // The bytes are decoded with the platform's default charset.
    log.log(line.toString());
    line.reset();
  }
}
