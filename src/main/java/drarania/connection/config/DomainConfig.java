/*
 * Describes a remote reached through a DNS name whose template placeholders are filled in at
 * construction. During test(), ConfigValidator.validateDomain stores its resolved addresses and
 * TXT attributes, and the auth requirement is read from those attributes. Two names are kept:
 * domain, used for display, the IP check and the address lookup, and resolvedDomain, used for the
 * TXT lookup. Until a test runs, addresses and attributes stay null, so isResolvable and
 * requiresAuth report false.
 */
package drarania.connection.config;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import json.JsonMapper;
import drarania.connection.config.validators.ConfigValidator;
import drarania.util.Base64;
import drarania.util.ClientIDManager;
import drarania.util.Logger;

public final class DomainConfig extends ResolvedConfig {
    private static final Logger logger = Logger.getInstance();
    private final String domain;
    private String resolvedDomain;
    private Set addresses;
    private Map attributes;

    public DomainConfig(String domain, int port, Protocol protocol) {
        super(protocol, port);
        this.domain = resolveTemplate(domain);
        this.addresses = null;
    }

    public final String getResolvedDomain() {
        return this.resolvedDomain;
    }

    /**
     * {device} is replaced before the copy into resolvedDomain, so both names share the client id;
     * if the id cannot be read, the placeholder stays. Each name takes its own currentTimeMillis
     * for {rnd}, so the two can differ by a millisecond, and resolvedDomain also gets ".txt", e.g.
     * "{rnd}.x." becomes "123.x." and "123.txt.x.".
     */
    private String resolveTemplate(String domain) {
        if (domain.contains("{device}")) {
            try {
                domain = domain.replace("{device}", new ClientIDManager().getClientId().toString());
            } catch (IOException e) {
                logger.error("Could not set device id in domain", e);
            }
        }
        this.resolvedDomain = domain;
        if (domain.contains("{rnd}")) {
            domain = domain.replace("{rnd}", System.currentTimeMillis() + "");
            this.resolvedDomain = this.resolvedDomain.replace("{rnd}", System.currentTimeMillis() + ".txt");
        }
        return domain;
    }

    /**
     * Base64 or plain JSON both work, since a null decode falls back to the raw text. A null entry
     * or a parse failure leaves an empty map rather than null.
     */
    public final void parseTxtRecord(String txtEntry) {
        if (txtEntry != null) {
            String jsonContent = null;
            try {
                String decoded = Base64.decode(txtEntry);
                if (decoded == null) {
                    decoded = txtEntry;
                }
                jsonContent = decoded;
                logger.debug("Decoded JSON: " + jsonContent);
                this.attributes = JsonMapper.parse(jsonContent);
                logger.debug("TXT attributes = " + this.attributes);
                return;
            } catch (Exception e) {
                logger.debug("Could not parse TXT record: " + jsonContent);
            }
        }
        this.attributes = new HashMap();
    }

    public final void setAddresses(Set addresses) {
        this.addresses = addresses;
    }

    @Override
    public final String getDisplayName() {
        return this.domain;
    }

    public final boolean isIpAddress() {
        return ConfigList.isIpAddress(this.domain);
    }

    @Override
    public final boolean test() {
        return new ConfigValidator().validateDomain(this);
    }

    @Override
    public final Set getAddresses() {
        return this.addresses;
    }

    /**
     * True only when the "Auth" value's string form equals "true" ignoring case, so a Boolean true
     * and "TRUE" both count.
     */
    @Override
    public final boolean requiresAuth() {
        if (this.attributes == null) {
            logger.debug("No text attributes");
            return false;
        }
        logger.debug("Checking auth attributes: " + this.attributes.toString());
        Object authStateObj = this.attributes.get("Auth");
        if (authStateObj == null) {
            return false;
        }
        return "true".equalsIgnoreCase(authStateObj.toString());
    }
}
