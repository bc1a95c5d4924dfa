/*
 * Closes the main window if it is open, disposes the tray icon and exits with status 0.
 */
package drarania;

/**
 * Shut down the program after disconnecting.
 *
 */
final class ShutdownTask implements Runnable {

	@Override
	public void run() {
		if (Drarania.isMainWindowOpen()) {
			final MainWindow window = Drarania.getMainWindow();
			MainWindow.exit(true);
			// The window reference is taken before MainWindow.exit, so its shell can still be
			// disposed afterwards.
			window.shell.dispose();
		}
		Drarania.trayItem.dispose();
		System.exit(0);
	}
}
