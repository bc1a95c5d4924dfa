package drarania.util.events;

/**
 * Event to record a failed connection.
 */
public final class ConnectionEvent extends LogEvent {

    /**
     * @param errorCode the error code
     * @param details the description of the failure
     * @param remoteEndpoint the server being connected to, or null
     * @param localAddress the internal IP address, or null
     */
    public ConnectionEvent(final int errorCode, final String details, final String remoteEndpoint, final String localAddress) {
        super();
        setAttribute("errorCode", errorCode);
        setAttribute("details", details);
        if (remoteEndpoint != null) {
            setAttribute("remoteEndpoint", remoteEndpoint);
        }
        if (localAddress != null) {
            setAttribute("localAddress", localAddress);
        }
    }

    public final void addDetail(final String name, final String value) {
        setAttribute(name, value);
    }

    @Override
    public final String getEventName() {
        return "CONNECTION-FAILED";
    }

}
