/*
 * Describes a remote given as one fixed address, so no lookup happens. It is always resolvable,
 * never connectable and never requires auth. test() goes through validateAddress, which marks it
 * tested and probes the address once. toString writes one connection block in ResolvedConfig's
 * layout.
 */
package drarania.connection.config;

import drarania.connection.config.validators.ConfigValidator;

public final class SingleAddressConfig extends BaseConfig {
    private final String address;
    private boolean active;

    public SingleAddressConfig(String address, int port, Protocol protocol) {
        super(protocol, port);
        this.address = address;
        this.active = false;
    }

    @Override
    public final boolean isResolvable() {
        return true;
    }

    public final String getAddress() {
        return this.address;
    }

    /**
     * Because this is always false, once any config in a ConfigList has connected, this one is no
     * longer eligible there.
     */
    @Override
    public final boolean isConnectable() {
        return false;
    }

    @Override
    public final String toString() {
        final StringBuilder remote = new StringBuilder();
        remote.append("<connection>\n");
        if (getProtocol().equals(Protocol.TCP)) {
            remote.append("connect-retry 1");
            remote.append("\n");
        }
        remote.append("remote ");
        remote.append(this.address);
        remote.append(" ");
        remote.append(getPort());
        remote.append(" ");
        remote.append(getProtocol().toString().toLowerCase());
        remote.append("\n");
        remote.append("</connection>\n");
        return remote.toString();
    }

    @Override
    public final boolean test() {
        return new ConfigValidator().validateAddress(this);
    }

    @Override
    public final boolean requiresAuth() {
        return false;
    }
}
