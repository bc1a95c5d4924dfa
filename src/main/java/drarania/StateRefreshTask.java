package drarania;

/**
 * Shows the disconnected state on the tray icon.
 */
final class StateRefreshTask implements Runnable {

	/** tray icon manager to update */
	private ConnectionController owner;

	StateRefreshTask(ConnectionController manager) {
		owner = manager;
	}
	
	/**
	 * Same tray effect as the DISCONNECTED case of ConnectionStateHandler.
	 */
	@Override
	public final void run() {
		owner.showDisabledState();
	}
	
}
