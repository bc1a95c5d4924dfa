package drarania.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A text log: each entry goes to an optional file and, when asked, to standard output.
 */
public class FileLog {

  protected Writer writer = null;
  protected String logPath = null;
  protected boolean append = true;
  protected String lineSeparator = "\n";
  /** Flag 1 of Logger: write to standard output. */
  protected boolean logToStdout = false;
  /** Flag 2 of Logger: echo to the console, which is standard output here. */
  protected boolean echoToConsole = false;
  /** Master switch for the standard output copy. */
  protected boolean consoleOutput = true;
  /** Report failures of the log itself on standard error. */
  protected boolean errorOutput = true;
  /** Prefix each entry with the time. */
  protected boolean timestamped = true;
  protected boolean flushOnWrite = true;
  protected boolean fileLogging = true;

  private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  /**
   * Opens (or creates) the file at the given path; the previous file, if any, is closed.
   */
  public final synchronized void open(String path) throws IOException {
    if (writer != null) {
      writer.close();
      writer = null;
    }
    writer = new FileWriter(path, append);
    logPath = path;
  }

  protected final void openFile(String path) throws IOException {
    open(path);
  }

  /**
   * Writes one entry, ending it with the line separator when it has none.
   */
  public synchronized void write(String text) {
    if (timestamped) {
      text = "[" + timeFormat.format(new Date()) + "] " + text;
    }
    if (!text.endsWith(lineSeparator)) {
      text += lineSeparator;
    }
    if (consoleOutput && (logToStdout || echoToConsole)) {
      System.out.print(text);
    }
    if (writer != null && fileLogging) {
      try {
        writer.write(text);
        if (flushOnWrite) {
          writer.flush();
        }
      } catch (IOException e) {
        if (errorOutput) {
          e.printStackTrace();
        }
      }
    }
  }

  public final void writeLine(String line) {
    write(line);
  }

  public final synchronized void close() {
    if (writer == null) {
      return;
    }
    try {
      writer.close();
    } catch (IOException e) {
      if (errorOutput) {
        e.printStackTrace();
      }
    }
    writer = null;
  }
}
