package drarania.util;

import java.util.LinkedList;

/**
 * A bounded FIFO queue: adding to a full buffer drops the oldest element.
 */
public class RingBuffer {

  private final int capacity;
  private final LinkedList items = new LinkedList();

  public RingBuffer(int capacity) {
    this.capacity = capacity;
  }

  public final synchronized void add(Object o) {
    if (items.size() >= capacity) {
      items.removeFirst();
    }
    items.addLast(o);
  }

  /**
   * Removes and returns the oldest element, or null when the buffer is empty.
   */
  public final synchronized Object remove() {
    return items.isEmpty() ? null : items.removeFirst();
  }
}
