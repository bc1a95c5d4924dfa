/*
 * Keeps one shared list of tick listeners and calls each of them about once a second from one
 * background timer thread.
 */
package drarania.util;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the application's tick listeners and ticks each of them once a second.
 */
public class ListenerRegistry {

  private static final long TICK_MILLIS = 1000;

  private static ListenerRegistry instance;

  /**
   * A copy-on-write list lets listeners be added or removed while a tick is running; each tick
   * works through a snapshot of the list.
   */
  private final List<TickListener> listeners = new CopyOnWriteArrayList<TickListener>();

  private ListenerRegistry() {
    // The timer thread is a daemon, so it does not keep the JVM alive; the first tick comes one
    // second after creation.
    new Timer("app-ticks", true).schedule(new TimerTask() {
      @Override
      public void run() {
        for (TickListener listener : listeners) {
          try {
            listener.onTick();
          } catch (RuntimeException e) {
            Logger.getInstance().error("Tick listener failed", e);
          }
        }
      }
    }, TICK_MILLIS, TICK_MILLIS);
  }

  /**
   * Synchronized so that only one registry, and so only one timer, is ever created.
   */
  public static synchronized ListenerRegistry getInstance() {
    if (instance == null) {
      instance = new ListenerRegistry();
    }
    return instance;
  }

  public final void add(TickListener listener) {
    listeners.add(listener);
  }

  public final void remove(TickListener listener) {
    listeners.remove(listener);
  }

  public final void clear() {
    listeners.clear();
  }
}
