package drarania.util.events;

/**
 * Event to record whether the flux domain resolved.
 */
public final class ResolveEvent extends LogEvent {

    public ResolveEvent(final boolean resolved) {
        super();
        setAttribute("resolved", resolved);
    }

    @Override
    public final String getEventName() {
        return "FLUX-RESOLVE";
    }

}
