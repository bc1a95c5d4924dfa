package drarania.config;

/**
 * Chosen by ProxySettings.fromSettings, where any unknown setting maps to AUTO.
 */
public enum ProxyMode {
	NONE, // no proxy
	AUTO, // use auto discovery
	MANUAL // use specific proxy address
}
