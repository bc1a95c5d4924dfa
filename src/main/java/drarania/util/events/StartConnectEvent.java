package drarania.util.events;

/**
 * Event to indicate that a connection attempt has started.
 */
public final class StartConnectEvent extends LogEvent {

    @Override
    public final String getEventName() {
        return "START-CONNECT";
    }

}
