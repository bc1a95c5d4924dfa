package drarania.util.net;

import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import drarania.config.ConfigurationManager;
import drarania.util.Logger;

/**
 * Generates the day's server domain from a seed and resolves it: the A records give the
 * addresses, the TXT record the ports (numbers separated by spaces or commas).
 */
public final class FluxUtil {
	private static final Logger logger = Logger.getInstance();

	private final boolean allowOverride;

	/**
	 * @param allowOverride whether the domain given with --debug-fdom (the configuration's last
	 *                      address) replaces the generated one
	 */
	public FluxUtil(boolean allowOverride) {
		this.allowOverride = allowOverride;
	}

	/** The domain name for the seed and today's date (UTC). */
	static String domainName(String seed, Date date) throws NoSuchAlgorithmException {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		byte[] digest = MessageDigest.getInstance("MD5")
				.digest((seed + format.format(date)).getBytes(StandardCharsets.US_ASCII));
		StringBuilder name = new StringBuilder();
		for (int i = 0; i < 12; i++) {
			name.append((char) ('a' + (digest[i] & 0xff) % 26));
		}
		return name.append(".com").toString();
	}

	/** Resolves the day's domain; null when it has no addresses or no ports. */
	public final FluxDomain generateDomain(String seed) {
		try {
			String name = this.allowOverride ? ConfigurationManager.getInstance().getLastAddress() : null;
			if (name == null) {
				name = domainName(seed, new Date());
			}
			logger.info("Flux domain: " + name);

			DNSService dns = new DNSService();
			Set addresses = dns.lookupAddresses(name, 2000, 5);
			String txt = dns.resolve(name);
			List ports = new ArrayList();
			if (txt != null) {
				for (String part : txt.trim().split("[\\s,]+")) {
					if (part.matches("\\d{1,5}")) {
						ports.add(Integer.valueOf(part));
					}
				}
			}
			if (addresses == null || addresses.isEmpty() || ports.isEmpty()) {
				logger.info("Flux domain " + name + " did not resolve");
				return null;
			}
			return new FluxDomain(name, addresses, ports);
		} catch (UnknownHostException e) {
			logger.info("Flux domain did not resolve: " + e.getMessage());
			return null;
		} catch (NoSuchAlgorithmException e) {
			logger.info("Flux domain could not be generated: " + e.getMessage());
			return null;
		}
	}
}
