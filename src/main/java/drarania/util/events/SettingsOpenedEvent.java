package drarania.util.events;

/**
 * Event to indicate that a settings dialog box has been opened.
 */
public final class SettingsOpenedEvent extends LogEvent {

    @Override
    public final String getEventName() {
        return "SETTINGS-OPENED";
    }

}
