package drarania;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Handles a quit request: closes the main window if it is open, disposes the
 * tray item and exits. Cancels the event if the main window refuses to close.
 */
final class QuitListener implements Listener {
	public final void handleEvent(Event e) {
		Drarania.getLogger().logMessage("Quit handler called: " + e.toString());
		if (Drarania.isMainWindowOpen()) {
			MainWindow window = Drarania.getMainWindow();
			if (!window.closeOrHide(true, false)) {
				// Clearing doit cancels the quit request when the main window refuses to close;
				// the tray item stays and the process keeps running.
				e.doit = false;
				return;
			}
			window.shell.dispose();
		}

		Drarania.trayItem.dispose();

		System.exit(0);
	}
}
