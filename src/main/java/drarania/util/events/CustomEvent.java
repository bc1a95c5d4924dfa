package drarania.util.events;

import java.util.Map;

/**
 * An event whose name is supplied dynamically.
 */
public final class CustomEvent extends LogEvent {
    
    /** The event name. */
    private String eventName;
    
    /**
     * Instantiate a custom event.
     *
     * @param customEventName the custom event name
     * @param custom the event attributes
     */
    public CustomEvent(final String customEventName, final Map custom) {
        super(custom);
        this.eventName = customEventName;
    }
    
    @Override
    public final String getEventName() {
        return this.eventName;
    }

}
