package drarania;

/**
 * Shows the error state on the tray icon.
 */

 final class DelegatingTask implements Runnable {

	/** owner */
	private ConnectionController owner;

	DelegatingTask(ConnectionController manager) {
		owner = manager;
	}

	/**
	 * Same tray effect as the ERROR case of ConnectionStateHandler.
	 */
	public final void run() {

		owner.showErrorState();

	}
}
