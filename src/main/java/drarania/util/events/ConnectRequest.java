package drarania.util.events;

/**
 * Event to indicate that the user asked to connect.
 */
public final class ConnectRequest extends LogEvent {

    @Override
    public final String getEventName() {
        return "CONNECT-REQUEST";
    }

}
