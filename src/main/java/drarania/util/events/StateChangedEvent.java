package drarania.util.events;

import java.io.IOException;

import analytics.Analytics;
import drarania.analytics.AnalyticsClient;
import drarania.util.Logger;

/**
 * Event class capturing a change in the client state.
 */
public final class StateChangedEvent extends LogEvent {
    /** This class' logger. */
    private static final Logger logger = Logger.getInstance();

    /**
     * Instantiates a new state changed event.
     *
     * @param oldState the state transitioning from
     * @param newState the state transitioning to
     * @param hostIP the host IP, or <code>null</code> if it is not set
     * @param internalIP the internal IP, or <code>null</code> if it is not set
     * @param protocol the protocol in use, or <code>null</code> if it is not set
     */
    public StateChangedEvent(final String oldState, final String newState, final String hostIP, final String internalIP, final String protocol) {
        super();
        setAttribute("oldState", oldState);
        setAttribute("newState", newState);
        if (hostIP != null) {
            setAttribute("hostIP", hostIP);
        }
        if (internalIP != null) {
            setAttribute("internalIP", internalIP);
        }
        if (protocol != null) {
            setAttribute("protocol", protocol);
        }
    }

    @Override
    public final String getEventName() {
        return "STATE-CHANGED";
    }
    
    @Override
    public final void dispatch(final boolean authorize) {
        String newState = (String)attributes.get("newState");
        if ("ALIVE".equals(newState) ||
                "DISCONNECTED".equals(newState)) {
            boolean sendAuthorized = authorize;
            String tag;
            if ("ALIVE".equals(newState)) {
                tag = "ENABLED";
            } else {
                tag = "DISABLED";
                sendAuthorized = false;
            }

            try {
                CustomEvent analyticsEvent = new CustomEvent(tag, attributes);
                AnalyticsClient client = Analytics.getInstance();
                client.send(analyticsEvent, sendAuthorized);
            } catch (IOException e) {
                logger.error("Could not transmit state change event.", e);
            }
        }
    }
}
