package drarania.util.events;

/**
 * Event to indicate that the user asked to disconnect.
 */
public final class DisconnectEvent extends LogEvent {

    @Override
    public final String getEventName() {
        return "DISCONNECT-REQUEST";
    }

}
