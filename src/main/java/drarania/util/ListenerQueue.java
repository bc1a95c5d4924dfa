package drarania.util;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A thread-safe FIFO of listeners waiting to be added or removed.
 */
public class ListenerQueue {

  private final ConcurrentLinkedQueue queue = new ConcurrentLinkedQueue();

  public final void enqueue(Object listener) {
    queue.add(listener);
  }

  /**
   * Removes and returns the oldest entry, or null when the queue is empty.
   */
  public final Object dequeue() {
    return queue.poll();
  }

  public final boolean isEmpty() {
    return queue.isEmpty();
  }
}
