/*
 * Process-wide logger layered on FileLog: the static instance is built at class load with flags
 * 11, that is stdout, console echo and a log file named after the start time. The logging methods
 * shown all end in write from FileLog; the level variants map to log, debug is gated by the
 * verbose flag, and the error variants append the throwable's stack trace. logLine also copies
 * each line into a static ring buffer that drainBuffer empties. Files live under the app-data
 * path, and flag 4 prunes old ones first.
 */
package drarania.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger extends FileLog {

  /**
   * Declared before the static block so it exists when the instance is built; every Logger shares
   * it.
   */
  private static RingBuffer buffer = new RingBuffer(10);

  private static Logger instance;

  static {
    instance = new Logger(11);
  }

  public static Logger getInstance() {
    return instance;
  }

  public static void useLogFile(String path, boolean append) {
    instance.openLogFile(path, append);
  }

  private Thread shutdownHook = null;


  private static void deleteOldLogs() {
    File appDir = new File(Environment.getAppDataPath());
    File[] files = appDir.listFiles();
    // listFiles returns null if the directory is missing or unreadable.
    if (files == null) {
      return;
    }
    for (int i = 0; i < files.length; ++i) {
      if (files[i] == null || !files[i].isFile()) {
        continue;
      }
      String filename = files[i].getName();
      if (filename.startsWith("drarania") && filename.endsWith(".log")) {
        long lastModified = files[i].lastModified();
        long age = System.currentTimeMillis() - lastModified;
        // Age is truncated to whole days, so a file 7 days and 23 hours old is kept and one 8 days
        // old is deleted; only names starting "drarania" and ending ".log" are considered.
        int days = Math.round(age / (1000l * 60l * 60l * 24l));
        if (days > 7) {
          files[i].delete();
        }
      }
    }
  }

  private synchronized void openLogFile(String path, boolean append) {
    this.append = append;
    try {
      // Switching files closes the current writer and deletes its file, so the earlier output in
      // it is lost.
      if (writer != null && logPath != null) {
        writer.close();
        new File(logPath).delete();
      }
      // Without the app-data directory no file is opened and logging falls back to standard
      // output.
      if (!new File(Environment.getAppDataPath()).exists()) {
        logToStdout = true;
        log("Wavegate home directory does not exist, will log to standard output.");
        return;
      }
      openFile(Environment.getAppDataPath() + System.getProperty("file.separator") + path);
      // The shutdown hook is registered once per Logger, on the first call that reaches here.
      if (shutdownHook == null) {
        shutdownHook = new LogShutdownHook(this);
        Runtime.getRuntime().addShutdownHook(shutdownHook);
      }
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }


  public Logger() {
    this(0);
  }

  public final OutputStream asOutputStream() {
    return new LogOutputStream(this);
  }

  /**
   * Flag bits: 1 stdout, 2 console echo, 4 prune old logs and open "drarania.log", 8 open a file
   * named after the start time to the second.
   */
  public Logger(int flags) {
    if (Environment.getOsType() == 0) {
      lineSeparator = "\r\n";
    }

    if ((flags & 1) != 0) {
      logToStdout = true;
    }
    if ((flags & 2) != 0) {
      echoToConsole = true;
    }
    if ((flags & 4) != 0) {
      deleteOldLogs();
      try {
        // Passes the bare file name, unlike openLogFile, which prefixes the app-data path.
        openFile("drarania.log");
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    if ((flags & 8) != 0) {
      // create a timestamp; a start in the same second adds to the file and keeps what is there
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
      openLogFile("drarania-" + sdf.format(new Date()) + ".log", true);
    }
  }


  private static String formatStack(StackTraceElement[] st) {
    String str = "";
    // Starts at index 1 to drop frame 0, which is logWithBacktrace where the Throwable was
    // created; an empty array yields "".
    for (int i = 1; i <= st.length - 1; ++i) {
      str += "\n\t at " + st[i].toString();
    }
    return str;
  }

  public final void logWithBacktrace(Object o) {
    StringBuilder str = new StringBuilder("Backtrace>>");
    Throwable t = new Throwable();
    // Frame 0 is this method and frame 1 its caller, so frame 2 is the caller's caller: through
    // logStatic it names the code that called logStatic.
    str.append(
        t.getStackTrace()[2].getClassName() + "." + t.getStackTrace()[2].getMethodName() + "(" + t
            .getStackTrace()[2].getLineNumber() + ") | ");
    str.append(o == null ? "<?static context?>" : o).append(" ");
    str.append(formatStack(new Throwable().getStackTrace()));
    log(str.toString());
  }

  public static void logStatic(Object o) {
    // Each call builds a fresh stdout-only Logger instead of using the shared instance.
    Logger l = new Logger(1);
    l.logWithBacktrace(o);
  }

  public final void logLine(String line) {
    // Only logLine feeds the ring buffer; log writes without buffering.
    buffer.add(line + lineSeparator);
    write(line + lineSeparator);
  }

  public static String drainBuffer(int minChars) {
    StringBuilder str = new StringBuilder("");
    Object o;
    // Empties the shared buffer completely, then keeps the tail: 50 drained characters with
    // minChars 20 return the last 20, and minChars 0 returns everything. getBufferedOutput
    // therefore clears it too.
    while ((o = buffer.remove()) != null) {
      str.append((String) o);
    }
    if (minChars > 0 && str.length() > minChars) {
      return str.substring(str.length() - minChars);
    }
    return str.toString();
  }

  public final String getBufferedOutput() {
    return drainBuffer(0);
  }

  private boolean verbose = false;

  public final void log(String message) {
    write(message);
  }

  public final void info(String message) {
    log(message);
  }

  public final void logMessage(String message) {
    log(message);
  }

  /**
   * Debug lines are written only in verbose mode.
   */
  public final void debug(String message) {
    if (verbose) log(message);
  }

  public final void error(String message, Throwable t) {
    StringWriter trace = new StringWriter();
    t.printStackTrace(new PrintWriter(trace));
    log(message + ": " + trace.toString().trim());
  }

  public final void logError(String message, Throwable t) {
    error(message, t);
  }

  public final void logException(String message, Throwable t) {
    error(message, t);
  }

  public final void warn(String message, Throwable t) {
    error(message, t);
  }

  public final void setDecorated(boolean decorated) {
    timestamped = decorated;
  }

  public final void setVerbose(boolean verbose) {
    this.verbose = verbose;
  }

  public final void setFileLogging(boolean fileLogging) {
    this.fileLogging = fileLogging;
  }

  public final void setConsoleOutput(boolean consoleOutput) {
    this.consoleOutput = consoleOutput;
  }

  public static void main(String[] arg) {
    deleteOldLogs();

  }
}
