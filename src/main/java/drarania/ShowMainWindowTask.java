package drarania;

/**
 * Runnable for surfacing the main window on the UI thread.
 */
final class ShowMainWindowTask implements Runnable {
	@Override
	public void run() {
		// Used by ShowWindowCommand so this call runs on the UI thread.
		Drarania.showMainWindow();
	}
}
