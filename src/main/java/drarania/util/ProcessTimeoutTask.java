package drarania.util;

import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs when a command has taken too long: sets the flag, then interrupts the waiting thread.
 */
public class ProcessTimeoutTask extends TimerTask {

  private final AtomicBoolean killed;
  private final Thread thread;

  public ProcessTimeoutTask(AtomicBoolean killed, Thread thread) {
    this.killed = killed;
    this.thread = thread;
  }

  @Override
  public final void run() {
    killed.set(true);
    thread.interrupt();
  }
}
