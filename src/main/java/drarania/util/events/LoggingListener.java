package drarania.util.events;

import drarania.util.Logger;

/**
 * Copies each logged event to the main log.
 */
public final class LoggingListener {

    public final void onEvent(final LogEvent event) {
        Logger.getInstance().log("event: " + event);
    }

}
