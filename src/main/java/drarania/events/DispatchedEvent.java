package drarania.events;

/**
 * An event handed to the listeners of an EventDispatcher; it carries its source object.
 */
public class DispatchedEvent {
	private final Object source;

	public DispatchedEvent(Object source) {
		this.source = source;
	}

	public final Object getSource() {
		return this.source;
	}

	@Override
	public String toString() {
		return String.valueOf(this.source);
	}
}
