package drarania.events;

/**
 * A listener of an EventDispatcher.
 */
public abstract class EventListener {
	public abstract void onEvent(Object arg);
}
