package drarania.events;

/**
 * An event handed to the listeners of an EventDispatcher; it carries its source object.
 */
public class Event2 {
	private final Object source;

	public Event2(Object source) {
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
