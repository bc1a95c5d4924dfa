/*
 * Shared base for configs whose remotes are a set of addresses. Subclasses supply the resolved
 * addresses through getAddresses, and ConfigValidator stores the subset that passed a connection
 * test through setConnectableAddresses. isResolvable and isConnectable are non-empty checks on
 * those two sets, which ConfigList uses to pick which configs to print. toString writes one block
 * per config.
 */
package drarania.connection.config;

import java.util.Set;

import drarania.config.ConfigurationManager;

public abstract class ResolvedConfig extends BaseConfig {
    /**
     * Null until a validator tests the addresses; an empty set afterwards means none answered, and
     * both make isConnectable false.
     */
    private Set<String> connectableAddresses = null;

    public ResolvedConfig(Protocol protocol, int port) {
        super(protocol, port);
    }

    public final void setConnectableAddresses(Set<String> addresses) {
        this.connectableAddresses = addresses;
    }

    @Override
    public final boolean isResolvable() {
        Set<?> addresses = getAddresses();
        if (addresses == null || addresses.size() <= 0) {
            return false;
        }
        return true;
    }

    @Override
    public final boolean isConnectable() {
        if (this.connectableAddresses == null || this.connectableAddresses.size() <= 0) {
            return false;
        }
        return true;
    }

    public abstract Set<?> getAddresses();

    private String buildRemotes(Set<String> addresses) {
        StringBuilder sb = new StringBuilder();
        for (String address : addresses) {
            StringBuilder remote = new StringBuilder();
            remote.append("<connection>\n");
            if (getProtocol().equals(Protocol.TCP)) {
                remote.append("connect-retry 1");
                remote.append("\n");
            }
            remote.append("remote ");
            remote.append(address);
            remote.append(" ");
            remote.append(getPort());
            remote.append(" ");
            remote.append(getProtocol().toString().toLowerCase());
            remote.append("\n");
            remote.append("</connection>\n");
            sb.append(remote.toString());
            sb.append("\n");
        }
        return sb.toString();
    }

    public abstract String getDisplayName();

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        Set<?> addrs = getAddresses();

        stringBuilder.append("### " + getDisplayName() + " ###");
        stringBuilder.append("\n");
        // The developer flag adds only commented diagnostic lines; the remotes written are the
        // same either way.
        final ConfigurationManager config = ConfigurationManager.getInstance();
        if (config.isDeveloper()) {
            stringBuilder.append("# Connectable? ").append(isConnectable()).append("\n");
            stringBuilder.append("# Resolvable? ").append(isResolvable()).append("\n");
            stringBuilder.append("# Valid? ").append(isValid()).append("\n");
        }

        // Connectable addresses are preferred, so only tested ones are written. An untested or
        // fully failed config falls back to every resolved address, and with neither set only the
        // header and footer remain.
        if (connectableAddresses != null && connectableAddresses.size() > 0) {
            stringBuilder.append(buildRemotes(connectableAddresses));
        } else if (addrs != null && addrs.size() > 0) {
            stringBuilder.append(buildRemotes((Set<String>) addrs));
        }
        stringBuilder.append("### End " + getDisplayName() + " ###");
        stringBuilder.append("\n");

        return stringBuilder.toString();
    }
}
