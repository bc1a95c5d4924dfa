package drarania.util;

/**
 * A listener ticked periodically by the ListenerRegistry.
 */
public interface TickListener {
  void onTick();
}
