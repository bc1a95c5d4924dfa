/*
 * Casts each dispatched object to ManagementEvent and passes it to the typed callback.
 */
package drarania.events;

public abstract class ManagementEventListener extends EventListener {
	public abstract void onEvent(ManagementEvent event);

	@Override
	public final void onEvent(Object arg) {
		onEvent((ManagementEvent) arg);
	}
}
