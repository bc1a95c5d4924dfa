/*
 * Describes a remote whose domain is generated at test time by FluxUtil rather than configured;
 * its addresses and port come from that generated FluxDomain. test() runs validateFlux, generates
 * the domain, reports a ResolveEvent saying whether generation succeeded, then hands over to
 * testFlux, which marks the config tested and stores the addresses that answered. The
 * constructor's port 0 is replaced by getPort.
 */
package drarania.connection.config;

import java.util.Set;

import drarania.connection.config.validators.ConfigValidator;
import drarania.util.Logger;
import drarania.util.events.EventLogger;
import drarania.util.events.ResolveEvent;
import drarania.util.net.FluxDomain;
import drarania.util.net.FluxUtil;

public final class FluxConfig extends ResolvedConfig {
    private static final EventLogger reporter = EventLogger.getInstance();
    private static final Logger logger = Logger.getInstance();

    private FluxDomain fluxDomain = null;

    public FluxConfig(Protocol protocol) {
        super(protocol, 0);
    }

    @Override
    public final boolean test() {
        ConfigValidator validator = new ConfigValidator();
        if (!validator.validateFlux(this)) {
            return false;
        }
        logger.debug("Generating flux domain");
        this.fluxDomain = new FluxUtil(true)
                .generateDomain("20130408");
        if (reporter != null) {
            reporter.log(new ResolveEvent(fluxDomain != null));
        }
        if (this.fluxDomain == null) {
            return false;
        }
        return validator.testFlux(this);
    }

    @Override
    public final Set getAddresses() {
        if (this.fluxDomain != null) {
            return this.fluxDomain.getAddresses();
        }
        return null;
    }

    /**
     * Works only after test() has produced a domain, since fluxDomain starts null;
     * ResolvedConfig.toString reaches it only when addresses exist, which also needs a domain.
     */
    @Override
    public final int getPort() {
        return (Integer) this.fluxDomain.getPorts().get(0);
    }

    @Override
    public final String getDisplayName() {
        return "Fluxed";
    }

    @Override
    public final boolean requiresAuth() {
        return false;
    }
}
