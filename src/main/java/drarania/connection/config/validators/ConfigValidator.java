package drarania.connection.config.validators;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.SSLHandshakeException;

import drarania.connection.config.BaseConfig;
import drarania.connection.config.ConfigList;
import drarania.connection.config.DomainConfig;
import drarania.connection.config.FluxConfig;
import drarania.connection.config.Protocol;
import drarania.connection.config.ResolvedConfig;
import drarania.connection.config.SingleAddressConfig;
import drarania.connection.preflight.UdpTester;
import drarania.util.Logger;
import drarania.util.net.DNSService;

/**
 * Runs preflight tests on connection configs
 */
public class ConfigValidator {
    private final Logger logger;

    private ConfigValidator(Logger logger) {
        this.logger = logger;
    }

    public ConfigValidator() {
        this(Logger.getInstance());
    }

    /**
     * Once tested, the stored isValid is returned. Otherwise only the base check runs; the network
     * probe happens in testFlux.
     */
    public final boolean validateFlux(FluxConfig fluxed) {
        if (fluxed.isTested()) {
            return fluxed.isValid();
        } else {
            return validateBase(fluxed);
        }
    }

    public final boolean testFlux(FluxConfig fluxed) {
        logger.debug("Testing config for fluxed remote");
        // Marking comes first, so validateFlux takes the stored result on later calls.
        fluxed.markTested(true);

        return testAddresses(fluxed.getAddresses(), fluxed);
    }

    public final boolean validateAddress(SingleAddressConfig address) {
        // On repeat calls this returns isConnectable, which SingleAddressConfig always reports as
        // false. Only the first call can succeed.
        if (address.isTested()) {
            return address.isConnectable();
        }

        // Mark as tested before running the test
        address.markTested(true);

        if (!validateBase(address)) {
            return false;
        }

        logger.debug("Testing config for: " + address.getAddress());

        return testConfig(address.getAddress(), address);
    }

    public final boolean validateDomain(DomainConfig dnsDomain) {
        // On repeat calls the answer comes from the connectable addresses stored by the first run.
        if (dnsDomain.isTested()) {
            return dnsDomain.isConnectable();
        }

        // Mark as tested before running the test
        dnsDomain.markTested(true);

        if (!validateBase(dnsDomain)) {
            // If we're missing required information, return false
            return false;
        }

        logger.debug("Testing config for: " + dnsDomain.getDisplayName());

        // Get A Record(s) for this domain
        final Set addresses = resolveAddresses(dnsDomain);

        // Get attributes from the TXT record for this domain
        final String txtRecord = resolveTxtRecord(dnsDomain);
        logger.debug("Got TXT Record: " + txtRecord);

        // Parse the returned TXT record to grab the attributes
        dnsDomain.parseTxtRecord(txtRecord);

        // Store the resolved addresses
        dnsDomain.setAddresses(addresses);

        // An IP literal yields an empty set and an unknown host yields null. Both leave the config
        // unresolvable, so no probe runs.
        if (!dnsDomain.isResolvable()) {
            return false;
        }

        return testAddresses(addresses, dnsDomain);
    }

    /**
     * Checks whether this config has the minimum info to test for a connection; currently
     * every config is accepted
     */
    private boolean validateBase(BaseConfig config) {
        return true;
    }

    private boolean testConfig(String address, BaseConfig config) {
        if (config.getProtocol() == Protocol.UDP) {
            return testUdp(address, config.getPort());
        } else if (config.getProtocol() == Protocol.TCP) {
            return testTcp(address, config.getPort());
        } else {
            return false;
        }
    }

    /**
     * Does its best to confirm a connection to the given addresses
     */
    private boolean testAddresses(Set addresses, ResolvedConfig resolved) {
        logger.debug("Testing resolvable IPs: " + addresses);

        // TreeSet orders addresses as strings, so the remote blocks come out in lexical order
        // rather than DNS order. The set replaces the previous one even when empty, which clears
        // isConnectable.
        final Set resolvable = new TreeSet();

        for (final Object address : addresses) {
            if (testConfig((String) address, resolved)) {
                logger.debug("Adding as connectable " + address + ":" + resolved.getPort());
                resolvable.add(address);
            } else {
                logger.debug("Ignoring as not connectable: " + address + ":" + resolved.getPort());
            }
        }
        resolved.setConnectableAddresses(resolvable);

        if (resolvable.size() > 0) {
            return true;
        }

        return false;
    }

    private Set resolveAddresses(DomainConfig dnsDomain) {
        if (dnsDomain.isIpAddress()) {
            logger.debug(dnsDomain.getDisplayName() + " is an IP address, skipping resolution");
            return new TreeSet();
        }

        try {
            logger.debug("Resolving " + dnsDomain.getDisplayName() + " using DNS");
            final DNSService dnsService = new DNSService();
            return dnsService.lookupAddresses(dnsDomain.getDisplayName(), 2000, 5);
        } catch (final UnknownHostException e) {
            logger.debug("Unknown host: " + dnsDomain.getDisplayName());
            return null;
        }
    }

    private String resolveTxtRecord(DomainConfig dnsDomain) {
        if (dnsDomain.isIpAddress()) {
            // The TXT lookup uses the resolved name. With "{rnd}" that name carries the ".txt"
            // suffix, so it differs from the display name used for the A lookup.
            logger.debug(dnsDomain.getResolvedDomain() + " is an IP address, skipping resolution");
            return null;
        }

        try {
            logger.debug("Resolving TXT entry for " + dnsDomain.getResolvedDomain() + " using DNS");
            final DNSService dnsService = new DNSService();
            return dnsService.resolve(dnsDomain.getResolvedDomain());
        } catch (final UnknownHostException e) {
            logger.debug("Unknown host: " + dnsDomain.getResolvedDomain());
            return null;
        }
    }

    private boolean testUdp(String address, int port) {
        logger.debug("Running UDP test on " + address + ":" + port);
        return new UdpTester(address, port, this.logger).runTest();
    }

    private boolean testTcp(final String address, final int port) {
        logger.debug("Running TCP test on " + address + ":" + port);

        try {
            // Only reaching a TLS listener matters; the first line read is discarded. The connect
            // attempt and each read give up after 3000 ms.
            final URL url = new URL("https://" + address + ":" + port);
            final URLConnection urlConn = url.openConnection();
            urlConn.setConnectTimeout(3000);
            urlConn.setReadTimeout(3000);
            final InputStream is = urlConn.getInputStream();
            urlConn.connect();
            final BufferedReader buff = new BufferedReader(new InputStreamReader(is));
            buff.readLine();
            buff.close();
        } catch (final SSLHandshakeException ssl) {
            // The point of connecting is simply to see if it's reachable, so a failed
            // handshake still counts as a successful test
            logger.debug("Exception during handshake, acceptable as was able to connect.");
        } catch (final UnknownHostException uhe) {
            logger.debug("Could not find host " + address + ":" + port);
            return false;
        } catch (final IOException e) {
            // Any other exception counts as the target not listening on the given address and port
            logger.debug(e.getClass().getCanonicalName() + " testing " + address + ":" + port);
            return false;
        }
        return true;
    }

    /**
     * Runs one templated domain through a list and prints the resulting remote blocks.
     */
    public static void main(String[] args) {
        final ConfigList addresses = new ConfigList();
        addresses.add(new DomainConfig("{rnd}.{device}.lookup.example.", 443, Protocol.UDP));
        addresses.anyConfigValid();
        System.out.println(addresses.toString());
    }
}
