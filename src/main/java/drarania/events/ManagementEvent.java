package drarania.events;

/**
 * An event of the OpenVPN management interface; its source is the type, e.g. "connected".
 */
public final class ManagementEvent extends DispatchedEvent {
	public ManagementEvent(String type) {
		super(type);
	}

	public final String getType() {
		return (String) getSource();
	}
}
