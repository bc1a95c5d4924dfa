package drarania.config;

/**
 * Turns on VPN only filtering away from the UI thread, then notifies the listener; the setting is
 * stored but not saved.
 */
final class VpnOnlyThread extends Thread {
	
	private final FilterChangeListener listener;

	VpnOnlyThread(FilterChangeListener listener) {
		this.listener = listener;
	}

	public final void run() {
		ConfigurationManager.getInstance().setVpnOnly(true);
		this.listener.onFilterChanged();
	}
}
