package drarania.config;

final class VpnPlusThread extends Thread {
	
	/**
	 * Switches filtering off VPN only, away from the UI thread; the setting is not saved.
	 */
	public final void run() {
		ConfigurationManager.getInstance().setVpnOnly(false);
	}
}
