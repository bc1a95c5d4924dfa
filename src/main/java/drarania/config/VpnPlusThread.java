package drarania.config;

final class VpnPlusThread extends Thread {
	
	private final FilterChangeListener listener;

	VpnPlusThread(FilterChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Switches filtering off VPN only, away from the UI thread, then notifies the listener; the
	 * setting is not saved.
	 */
	public final void run() {
		ConfigurationManager.getInstance().setVpnOnly(false);
		this.listener.onFilterChanged();
	}
}
