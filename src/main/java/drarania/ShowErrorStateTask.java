package drarania;

/**
 * Shows the error state on the tray icon.
 */

 final class ShowErrorStateTask implements Runnable {

	/** owner */
	private ConnectionController owner;

	ShowErrorStateTask(ConnectionController manager) {
		owner = manager;
	}

	/**
	 * Same tray effect as the ERROR case of ConnectionStateHandler.
	 */
	public final void run() {

		owner.showErrorState();

	}
}
