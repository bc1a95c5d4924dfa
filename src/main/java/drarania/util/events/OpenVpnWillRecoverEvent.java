package drarania.util.events;

/**
 * Event to indicate OpenVpn has interrupted, but
 * Drarania knows how to recover.
 */
public final class OpenVpnWillRecoverEvent extends LogEvent {

    /**
     * Instantiates an event to indicate OVPN will recover.
     * @param ovpnExitCode The exit code of the OVPN process which stopped.
     * @param hostname The hostname being connected to when OVPN stopped.
     * @param internalIP The internal IP address, or null if not set.
     */
    public OpenVpnWillRecoverEvent(final int ovpnExitCode, final String hostname, final String internalIP) {
        super();
        setAttribute("ovpnExitCode", ovpnExitCode);
        setAttribute("hostname", hostname);
        if (internalIP != null) {
            setAttribute("internalIP", internalIP);
        }
    }

    @Override
    public final String getEventName() {
        return "OPENVPN-WILL-RECOVER";
    }

}
