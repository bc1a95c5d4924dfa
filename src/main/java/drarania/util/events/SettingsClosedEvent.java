package drarania.util.events;

/**
 * Event to indicate that a settings dialog box has been closed.
 */
public final class SettingsClosedEvent extends LogEvent {

    @Override
    public final String getEventName() {
        return "SETTINGS-CLOSED";
    }

}
