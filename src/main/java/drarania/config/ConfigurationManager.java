/*
 * Loads the application settings once, when the class is first used, into a single shared
 * instance. A starter file may seed the app data config, a config in the working directory is
 * preferred over the app data one, a one-time override file is merged in, and the result is
 * written back to the app data path. Reads go through getSetting, where values from a developer
 * file, which is never saved, win over file values, and file values win over each caller's
 * default. Setters that store a property change only memory until save is called, and several
 * fields (overrides, last address, retry count, updates flag, patcher) are never stored at all.
 */
package drarania.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import drarania.AppBase;
import drarania.config.autolaunch.AutoLaunchException;
import drarania.config.autolaunch.AutoLaunchManager;
import drarania.session.filtering.FilterException;
import drarania.session.filtering.FilterManagement;
import drarania.session.filtering.FilterManagementImpl;
import drarania.util.Environment;
import drarania.util.Logger;

/**
 * This class provides access to all settings kept in the configuration.
 */
public final class ConfigurationManager extends AppBase {

	/**
	 * Must stay declared before INSTANCE. Static fields initialize in textual order, and the
	 * constructor, run by INSTANCE's initializer, logs through this field, which would otherwise
	 * still be null.
	 */
	private static final Logger logger = Logger.getInstance();
	private static final ConfigurationManager INSTANCE =
		new ConfigurationManager();

	/**
	 * Stays null until setPatcher is called; this class never builds one.
	 */
	private ConfigurationPatcher patcher;

	/**
	 * Read before properties by getSetting. It is assigned only at the end of the constructor, so
	 * lookups made during construction, such as in printDebugConfig, see file values only.
	 */
	private Properties devProperties;
	private Properties properties;
	/**
	 * Points at the file that is read during construction, then is switched to the app data
	 * drarania.conf, which every later save writes to.
	 */
	private String configPath;

	/**
	 * Both overrides are held in memory only. When set, they replace the stored value in
	 * getConfigFile and getOpenVpnDir without touching the file.
	 */
	private String configFileOverride = null;
	private String openVpnDirOverride = null;
	/**
	 * True only when the chosen file was opened and parsed; a missing or unreadable file leaves it
	 * false.
	 */
	private boolean loaded;
	private String lastAddress = null;
	private boolean updatesDisabled = false;
	private AutoLaunchManager autoLaunchManager;
	private int resolvRetry = -1;

	private ConfigurationManager() {
		/* _Starter_ file logic. */
		File starterFile = new File(Environment.getAppDataPath(), "drarania.conf.starter");
		File conf = new File(Environment.getAppDataPath(), "drarania.conf");
		// A starter file only seeds a fresh install. If drarania.conf already exists, the starter
		// is deleted unused.
		if (starterFile.exists()) {
			this.logger.logMessage("Found starter config.");
			if (conf.exists()) {
				this.logger.logMessage("Found existing config, ignoring starter data.");
				starterFile.delete();
			} else {
				this.logger.logMessage("No existing config, applying starter data.");
				starterFile.renameTo(conf);
			}
		}
		/* /_Starter_ file logic. */

		/* Select the config file to load. */
		File tempConfig = new File("oast.conf");
		String externalConfPath = Environment.getAppDataPath() + System.getProperty("file.separator") + "drarania.conf";
		// A config in the working directory takes precedence over the app data one, and
		// drarania.conf over oast.conf. Either is read once and deleted at exit; its content
		// survives through the save below.
		if (tempConfig.exists() && !new File("drarania.conf").exists()) {
			externalConfPath = "oast.conf";
			/* Defer deletion */
			tempConfig.deleteOnExit();
		} else {
			if ((tempConfig = new File("drarania.conf")).exists()) {
				externalConfPath = "drarania.conf";
				/* Defer deletion */
				tempConfig.deleteOnExit();
			}
		}
		this.configPath = externalConfPath;

		this.loaded = false;
		this.properties = new Properties();

		/* Set up auto-launch. */
		try {
			// A failure leaves the manager null, which makes isAutoLaunchAvailable false,
			// setAutoLaunch a no-op and isAutoLaunch false.
			this.autoLaunchManager = AutoLaunchManager.getInstance();
		} catch (AutoLaunchException autoLaunchException) {
			this.logger.logException(
				"Could not create auto launch manager: " + autoLaunchException.getMessage(), autoLaunchException);
			this.autoLaunchManager = null;
		}

		try {
			InputStream is = new FileInputStream(this.configPath);
			this.properties.load(is);
			// The port default is added only when the file loaded. If reading fails and no
			// override supplies sys.managementPort, getManagementPort has no value to parse.
			if (null == this.properties.getProperty("sys.managementPort")) {
				this.properties.setProperty("sys.managementPort", "9000");
			}
			is.close();
			this.loaded = true;
		} catch (FileNotFoundException fNFE) {
			this.loaded = false;
		} catch (IOException iOE) {
			this.loaded = false;
		}

		/* Apply drarania.conf.override file, if present */
		applyOverrideConfig();

		printDebugConfig();

		// Whatever was read, say oast.conf from the working directory, is now stored as the app
		// data drarania.conf, so deleting the working directory file at exit loses nothing. The
		// save runs even when nothing was loaded.
		externalConfPath = Environment.getAppDataPath() + System.getProperty("file.separator") + "drarania.conf";
		this.configPath = externalConfPath;
		save();

		/* Load developer overrides */
		this.devProperties = new Properties();
		try {
			// The developer file is loaded after the save, so its values are never written into
			// drarania.conf but still win over it in every getSetting lookup.
			if ((tempConfig = new File(Environment.getAppDataPath() + System.getProperty("file.separator") + "drarania.conf.dev")).exists()) {
				InputStream is = new FileInputStream(tempConfig);
				this.devProperties.load(is);
				is.close();
			}
		} catch (FileNotFoundException fNFE) {
			this.logger.logException("Problem loading dev config: ", fNFE);
		} catch (IOException iOE) {
			this.logger.logException("Problem loading dev config: ", iOE);
		}

	}

	/**
	 * Merges drarania.conf.override over the loaded values, replacing shared keys, then deletes it
	 * so it applies once. If reading fails, nothing is merged and the file stays.
	 */
	private void applyOverrideConfig() {
		/* Check for override */
		File overrideConfig;
		if ((overrideConfig = new File(Environment.getAppDataPath(), "drarania.conf.override")).exists()) {
			/* Load override */
			this.logger.logMessage("Applying override configuration");
			try {
				InputStream is = new FileInputStream(overrideConfig);

				Properties override = new Properties();
				override.load(is);
				is.close();

				/* Merge */
				this.properties.putAll(override);
				overrideConfig.delete();
			} catch (FileNotFoundException e) {
				this.logger.logException("Exception loading override config", e);
			} catch (IOException e) {
				this.logger.logException("Exception loading override config", e);
			}
		}
	}

	public static ConfigurationManager getInstance() {
		return INSTANCE;
	}

	public final boolean isAutoLaunchAvailable() {
		return null != this.autoLaunchManager;
	}

	public final boolean isConfigLoaded() {
		return this.loaded;
	}

	private void printDebugConfig() {
		String value;

		// Logs one "key = value" line per file key, and only when debug.debugConsole reads as
		// true.
		if (this.getBoolean("debug.debugConsole", false)) {
			for (String key : this.properties.stringPropertyNames())
				this.logger.logMessage((value = this.getSetting(key, null)) != null ? (key +
					" = " + value) : (key + " = null"));
		}
	}

	/**
	 * Saves properties to the config file. Logs any errors encountered.
	 */
	public final void save() {
		// Writes only the main properties; developer values and the in-memory fields are left out.
		// The stream is closed by try-with-resources, and any failure is logged and swallowed, so
		// callers cannot tell that a save failed.
		try (FileOutputStream output = new FileOutputStream(this.configPath)) {
			this.properties.store(output, "Stored by ConfigurationManager");
		} catch (Exception e) {
			Logger.getInstance()
				.logMessage("Error saving new default configuration to " + this.configPath + " - " + e);
		}
	}

	/**
	 * Lookup order is developer file, then config file, then defaultValue. Because containsKey is
	 * used, a key present with an empty value returns the empty string rather than the default;
	 * for example, sys.proxy= makes getProxy return "" and not "none".
	 */
	private String getSetting(String setting, String defaultValue) {
		if ((null != this.devProperties) && (this.devProperties.containsKey(setting))) {
			return this.devProperties.getProperty(setting);
		}

		/* If available, return setting value; or default parameter */
		return (null != this.properties) && (this.properties.containsKey(setting)) ? this.properties.getProperty(setting, null)
			: defaultValue;
	}

	/* Setting methods */
	public final short getManagementPort() {
		// Short.valueOf needs a numeric string. A missing key passes null, and a value above
		// 32767, such as 40000, fails to parse rather than wrapping.
		return Short.valueOf(this.getSetting("sys.managementPort", null));
	}

	public final void setManagementPort(short managementPort) {
		this.properties.put("sys.managementPort", String.valueOf(managementPort));
	}

	public final boolean isTrayNotificationShown() {
		return this.getBoolean("ui.showTrayNotification", true);
	}
	
	public final boolean isLimitedConnectionHandled() {
		return this.getBoolean("sys.handleLimitedConnection", false);
	}

	/**
	 * Reads the same key as isLimitedConnectionHandled, so both always agree.
	 */
	public final boolean isIpWatcherEnabled() { return isLimitedConnectionHandled(); }

	public final void setTrayNotificationShown(boolean trayNotificationShown) {
		this.properties.put("ui.showTrayNotification", String.valueOf(trayNotificationShown));
	}

	public final void setWarnOnExit(boolean warnOnExit) {
		this.properties.put("ui.warnOnExit", String.valueOf(warnOnExit));
	}

	/**
	 * Goes straight to the auto-launch manager rather than the properties; an AutoLaunchException
	 * from it propagates to the caller.
	 */
	public final void setAutoLaunch(boolean isAutoLaunch) throws AutoLaunchException {
		if (null != this.autoLaunchManager) {
			this.autoLaunchManager.setEnabled(isAutoLaunch);
		}
	}

	public final boolean isWarnOnExit() {
		return this.getBoolean("ui.warnOnExit", true);
	}

	public final boolean isAutoLaunch() throws AutoLaunchException {
		return null != this.autoLaunchManager ? this.autoLaunchManager.isEnabled() : false;
	}

	public final boolean isStartOpen() {
		return this.getBoolean("ui.startOpen", false);
	}

	public final void setStartOpen(boolean startOpen) {
		this.properties.put("ui.startOpen", String.valueOf(startOpen));
	}

	public final boolean isDebugConsole() {
		return this.getBoolean("debug.debugConsole", false);
	}

	public final boolean isDebugOpenVpn() {
		return this.getBoolean("debug.debugOpenVPN", false);
	}

	public final String getServerFile() {
		// Reads properties directly, so unlike most getters it ignores the developer file.
		return this.properties.getProperty("sys.serverFile", "servers.conf.spf");
	}

	/**
	 * Get openvpn client config file name, or the override if one is set.
	 * @return Config file name
	 */
	public final String getConfigFile() {
		return (this.configFileOverride == null) ? (this.getSetting("sys.configFile", null)) :
			this.configFileOverride;
	}

	/**
	 * Set openvpn client config file name
	 * @param configFile Config file name
	 */
	public final void setConfigFile(String configFile) {
		this.properties.put("sys.configFile", configFile);
	}

	public final String getOpenVpnDir() {
		return (null == this.openVpnDirOverride ? this.getSetting("sys.openVPNDir", null) : this.openVpnDirOverride);
	}

	public final void setOpenVpnDir(String openVpnDir) {
		this.properties.put("sys.openVPNDir", openVpnDir);
	}

	/**
	 * Only when Environment reports OS type 1 does it run which openvpn and return the first line
	 * of the output. Every other type returns null, and so does an empty output, since readLine
	 * then yields null. An IOException from running the command ends the whole process with status
	 * 1.
	 */
	public final static String findOpenVpnBinary() {
		String lookupResult = null;

		switch (Environment.getOsType()) {
			default:
				break;
			case 1:
				Process whichProcess;
				Runtime runtime;
				runtime = Runtime.getRuntime();
				try {
					whichProcess = runtime.exec("which openvpn");
					BufferedReader parser;
					InputStreamReader reader;
					reader = new InputStreamReader(whichProcess.getInputStream());
					parser = new java.io.BufferedReader(reader);
					lookupResult = parser.readLine();
					parser.close();
					reader.close();
				} catch (IOException ioExc) {
					/* FATAL */
					Logger.getInstance().logMessage("FATAL: An unix system lacks \"which\". There's going something terrible!\n" +
						"Bail out.");
					ioExc.printStackTrace();
					System.exit(1);
				}
				break;
		}

		return lookupResult;
	}

	public final String getIpUrl() {
		return this.getSetting("sys.ipUrl", "http://update.provider.example/ip.php");
	}

	/** The DNS server that DNSService asks first. */
	public final String getDnsServer() {
		return this.getSetting("sys.dnsServer", "8.8.8.8");
	}

	public final int getFakedIpDelay() {
		// Integer.valueOf throws NumberFormatException for a non-numeric setting; the default "60"
		// applies only when the key is absent.
		return Integer.valueOf(this.getSetting("sys.fakedIpDelay", "60"));
	}

	public final int getConnectTimeout() { return getFakedIpDelay(); }

	public final int getResolvRetry() {
		return this.resolvRetry;
	}

	public final void setResolvRetry(int resolvRetry) {
		this.resolvRetry = resolvRetry;
	}

	public final String getUpdatesServer() {
		return this.getSetting("sys.updatesServer", null);
	}

	public final void setUpdatesEnabled(boolean state) {
		// Stored inverted, so the field's default of false means updates are enabled. The flag
		// lives in memory only.
		this.updatesDisabled = !state;
	}

	public final boolean isUpdatesEnabled() {
		return !this.updatesDisabled;
	}

	public final void setLastAddress(String lastAddress) {
		this.lastAddress = lastAddress;
	}

	public final String getLastAddress() {
		return this.lastAddress;
	}

	public final ConfigurationPatcher getPatcher() {
		return this.patcher;
	}

	public final void setPatcher(ConfigurationPatcher patcher) {
		this.patcher = patcher;
	}

	/**
	 * Returns updates mode, "auto" by default.
	 * @return Updates mode
	 */
	public final String getUpdatesMode() {
		return this.getString("sys.updates", "auto");
	}

	public final void setUpdatesMode(String updatesMode) {
		this.properties.put("sys.updates", updatesMode);
	}

	public final String getProxyAuth() {
		return this.getString("sys.proxy.auth", "none");
	}

	public final void setProxyAuth(String proxyAuth) {
		this.properties.put("sys.proxy.auth", proxyAuth);
	}

	/**
	 * Returns proxy mode.
	 */
	public final String getProxy() {
		return this.getString("sys.proxy", "none");
	}

	public final void setProxy(String proxy) {
		this.properties.put("sys.proxy", proxy);
	}

	public final void setProxyPort(String proxyPort) {
		// Port and address are trimmed before storing, so " 8080 " is kept as "8080". A null
		// argument throws before anything is stored.
		this.properties.put("sys.proxy.port", proxyPort.trim());
	}

	public final void setProxyAddress(String proxyAddress) {
		this.properties.put("sys.proxy.address", proxyAddress.trim());
	}

	public final String getProxyPort() {
		return this.getSetting("sys.proxy.port", null);
	}

	public final String getProxyAddress() {
		return this.getSetting("sys.proxy.address", null);
	}

	public final String getAnalyticsUrl() {
		return this.getSetting("sys.analytics.url", "http://register.provider.example/desktop/");
	}

	/**
	 * Applies the filter change first and stores the flag afterwards, even if a FilterException
	 * was logged, so after a failure the stored value may not match the active filter. The flag
	 * reaches disk only on a later save call. The filter tab's background threads call this
	 * method.
	 */
	public final void setVpnOnly(boolean isVpnOnly) {
		FilterManagement fm;

		fm = FilterManagementImpl.create();

		try {
			if (isVpnOnly) {
				fm.applyDefaultFilter();
			} else {
				fm.reconfigure();
			}
		} catch (FilterException e) {
			this.logger.logException("Error changing filter setting.", e);
		}

		this.properties.put("sys.vpnonly", String.valueOf(isVpnOnly));
	}

	public final boolean isVpnOnly() {
		return this.getBoolean("sys.vpnonly", false);
	}

	public final void setAutoConnect(boolean isAutoConnect) {
		this.properties.put("sys.auto.connect", String.valueOf(isAutoConnect));
	}

	public final boolean isAutoConnect() {
		return this.getBoolean("sys.auto.connect", true);
	}

	/**
	 * Sets property of name name to value.
	 */
	public final void setProperty(String name, String value) {
		this.properties.setProperty(name, value);
	}

	/**
	 * Returns all config settings and dev overrides.
	 */
	public final String dump() {
		// Shows raw file values and developer values as two separate sections, not the merged view
		// that getSetting returns.
		StringBuilder rdata = new StringBuilder("");
		rdata.append("\nConfig file\n");
		for (String key : this.properties.stringPropertyNames())
			rdata.append(key + ": " + this.properties.getProperty(key) + "\n");

		rdata.append("\n\nDev overrides:\n");
		for (String key : this.devProperties.stringPropertyNames())
			rdata.append(key + ": " + this.devProperties.getProperty(key) + "\n");
		return rdata.toString();
	}

	public final void setConfigFileOverride(String override) {
		this.configFileOverride = override;
	}

	public final void setOpenVpnDirOverride(String openVpnDirOverride) {
		this.openVpnDirOverride = openVpnDirOverride;
	}

	public final void setShowDiagnosticDump(boolean enabled) {
		this.properties.put("sys.showDiagnosticDump", String.valueOf(enabled));
	}

	public final boolean isShowDiagnosticDump() {
		return this.getBoolean("sys.showDiagnosticDump", true);
	}

	/**
	 * Return boolean setting.
	 */
	private boolean getBoolean(String name, boolean defaultValue) {
		String setting;
		if ((setting = this.getSetting(name, null)) == null)
			return defaultValue;

		return Boolean.valueOf(setting);
	}

	/**
	 * Return string setting.
	 */
	private String getString(String name, String defaultValue) {
		String setting;
		if ((setting = this.getSetting(name, null)) == null)
			return defaultValue;

		return setting;
	}

	/**
	 * Defaults to 3 when the key is absent; a present non-numeric value throws
	 * NumberFormatException.
	 */
	public final int getVerbosityLevel() {
		String setting;
		if ((setting = this.getSetting("sys.verbosityLevel", null)) == null)
			return 3;

		return Integer.valueOf(setting);
	}

	public final boolean isDhcpDisabled() {
		// Defaults to true, so DHCP counts as disabled unless the key says otherwise.
		return this.getBoolean("sys.disabledhcp", true);
	}

	public final void setDhcpDisabled(boolean disabledhcp) {
		this.properties.put("sys.disabledhcp", String.valueOf(disabledhcp));
	}

	public final boolean isUseTcp() {
		return this.getBoolean("sys.usetcp", false);
	}

	public final void setUseTcp(boolean useTcp) {
		this.properties.put("sys.usetcp", String.valueOf(useTcp));
	}

	public final boolean isOpenBrowserOnConnect() {
		return this.getBoolean("ui.openBrowserOnConnect", true);
	}

	public final void setOpenBrowserOnConnect(boolean openBrowserOnConnect) {
		this.properties.put("ui.openBrowserOnConnect", String.valueOf(openBrowserOnConnect));
	}

	public final String getWebApiUrl() {
		return this.getSetting("web.api.url", "https://latest.updates.example/v2");
	}

	public final String getPairingUrl() {
		return this.getSetting("account.pairing.base.url", "https://account.provider.example/signup");
	}

	public final String getManagementUrl() {
		return this.getSetting("account.management.url", "https://account.provider.example");
	}

	public final boolean isDeveloper() {
		return this.getBoolean("sys.developer", false);
	}
}
