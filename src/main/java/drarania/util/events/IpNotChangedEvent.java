package drarania.util.events;

/**
 * Event class capturing that the current exit IP address has not changed.
 */
public final class IpNotChangedEvent extends LogEvent {

    @Override
    public final String getEventName() {
        return "IP-NOT-CHANGED";
    }

}
