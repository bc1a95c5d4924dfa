package drarania.config;

/**
 * Turns on VPN only filtering away from the UI thread; the setting is stored but not saved.
 */
final class VpnOnlyThread extends Thread {
	
	VpnOnlyThread() { }

	public final void run() {
		ConfigurationManager.getInstance().setVpnOnly(true);
	}
}
