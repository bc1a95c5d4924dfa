package drarania.events;

public abstract class TypedListener extends EventListener {
	public abstract void onEvent(DispatchedEvent event);

	@Override
	public final void onEvent(Object arg) {
		// Every argument passed must be a DispatchedEvent; anything else throws ClassCastException
		// here.
		onEvent((DispatchedEvent) arg);
	}
}
