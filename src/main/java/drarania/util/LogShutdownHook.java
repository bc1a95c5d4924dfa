package drarania.util;

/**
 * Closes a log when the virtual machine shuts down.
 */
public class LogShutdownHook extends Thread {

  private final FileLog log;

  public LogShutdownHook(FileLog log) {
    this.log = log;
  }

  @Override
  public final void run() {
    log.close();
  }
}
