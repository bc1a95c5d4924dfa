package drarania.events;

public abstract class TypedListener extends EventListener {
	public abstract void onEvent(Event2 event);

	@Override
	public final void onEvent(Object arg) {
		// Every argument passed must be an Event2; anything else throws ClassCastException here.
		onEvent((Event2) arg);
	}
}
