package drarania.connection.preflight;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import drarania.config.ConfigurationManager;
import drarania.connection.config.ConfigList;
import drarania.connection.config.DomainConfig;
import drarania.connection.config.FluxConfig;
import drarania.connection.config.Protocol;
import drarania.connection.config.SingleAddressConfig;
import drarania.util.EncryptedFileOpener;
import drarania.util.Environment;
import drarania.util.Logger;
import drarania.util.events.EventLogger;

public class ServerConfigManager {
	/**
	 * The log for this class.
	 */
	private final Logger log;
	
	public ServerConfigManager() {
		this.log = Logger.getInstance();
		
		// ensure event logger is initialized
		EventLogger.getInstance();
	}
	
	/**
	 * Private constructor used for testing
	 * @param logger
	 * @param evLogger
	 */
	private ServerConfigManager(Logger logger, EventLogger evLogger) {
		this.log = logger;
	}

	/**
	 * Validate the given config, throwing an exception if we don't
	 * have servers available.
	 * @param serverConfig
	 * @return the config
	 * @throws NoServersException
	 */
	private static ConfigList validate(ConfigList serverConfig)
	        throws NoServersException {
		
		// A null config is passed through as null and does not throw.
		if (serverConfig == null) return null;
		
		serverConfig.anyConfigValid();

		// This throws only when the list has neither a connectable nor a resolvable entry. One of
		// either kind is enough.
		if (serverConfig.countConnectable() == 0 &&
		        serverConfig.countResolvable() == 0) {

			throw new NoServersException();
		}
		
		return serverConfig;
	}
	
	/**
	 * Validate the server list
	 * @return a valid list of servers
	 * @throws NoServersException
	 */
	public final ConfigList getServers(boolean udp) throws NoServersException {
		ConfigList serverConfig = readServerList(udp);		
		return validate(serverConfig);
	}
	
	/**
	 * Read the server list from the config file.
	 * If UDP connections are not supported, UDP entries in the list
	 * are skipped.
	 * 
	 * @param udpConnectionSupported
	 * @return ConfigList representing the full set of config to connect to
	 * @throws ConfigNotFoundException
	 */
	private ConfigList readServerList(boolean udpConnectionSupported)
	        throws ConfigNotFoundException {
		/**
		 * Each line of the server list file is in the format:
		 * <address> <port> <protocol>
		 */
		final List ipConfigs = new LinkedList();
		final ConfigList domains = new ConfigList();
		BufferedReader scanner = null;

		try {
			File config = new File(Environment.getAppDataPath(),
			        ConfigurationManager.getInstance().getServerFile());

			log.info("Obtaining list of servers from: "
			        + config.getAbsolutePath());

			scanner = new EncryptedFileOpener("ENCRYPTION_KEY")
			        .open(config);
			
			String line = null;
			while ((line = scanner.readLine()) != null) {
				// Empty lines are skipped.
				if (line != null && !"".equals(line)) {
					final String[] split = line.split(" ");

					// Lines that do not split into exactly three fields are ignored silently. Two
					// spaces in a row add an empty field, so "host  443 tcp" splits into 4 fields
					// and is dropped.
					if (split.length == 3) {
						// valueOf throws IllegalArgumentException for an unknown protocol name,
						// and parseInt throws NumberFormatException for a bad port. Neither is
						// caught here, so either one ends the read.
						final Protocol p = Protocol.valueOf(split[2]
						        .toUpperCase());
						
						// UDP entries are dropped before the address check, so they never reach
						// either list.
						if (p == Protocol.UDP && !udpConnectionSupported) {
							log.info("Skipping " + split[0]
							        + " as UDP is disabled");
						} else if (ConfigList.isIpAddress(split[0])) {
							// add a config for specifying a single IP
							ipConfigs.add(new SingleAddressConfig(split[0],
							        Integer.parseInt(split[1]), p));
						} else {
							// add a domain config
							domains.add(new DomainConfig(split[0], Integer
							        .parseInt(split[1]), p));
						}
					}
				}
			}
			scanner.close();
		} catch (FileNotFoundException fnfe) {
			log.error("Could not find server config file", fnfe);
			throw new ConfigNotFoundException();
		} catch (IOException e) {
			log.error("Could not read server config file", e);

			if (scanner != null) {
				try {
					if (scanner != null) {
						scanner.close();
					}
				} catch (IOException ioe) {
					log.info("Could not close server config file");
				}
			}
			throw new ConfigNotFoundException();
		} catch (NoSuchAlgorithmException nsaex) {
			log.error("Could not decrypt server config file", nsaex);
			throw new ConfigNotFoundException();
		}
		
		log.info("Found " + domains.size() + " domain entries.");
		log.info("Found " + ipConfigs.size() + " IP entries.");

		// shuffle the list of IPs
		Collections.shuffle(ipConfigs);

		// Resulting order: domain entries in file order, then the generic UDP config if supported,
		// then the generic TCP config, then the shuffled IPs. For example, 2 domains and 3 IPs
		// with UDP give 2 + 1 + 1 + 3 = 7 entries.
		if (udpConnectionSupported) {
			// include a generic UDP server config
			domains.add(new FluxConfig(Protocol.UDP));
		}

		// include a generic TCP server config
		domains.add(new FluxConfig(Protocol.TCP));

		// add all IP configs
		domains.addAll(ipConfigs);
		
		return domains;
	}

	/* Convenience method to test server file lookup */
	public static void main(String[] args) throws NoServersException {
		// The test constructor never touches its event logger argument, so null is accepted here.
		ServerConfigManager self = new ServerConfigManager(Logger.getInstance(), null);
		ConfigList config = self.readServerList(true);
		config = validate(config);
		System.out.println(config);
	}

}
