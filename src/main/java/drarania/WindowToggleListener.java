package drarania;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Minimizes the main window if it is shown, otherwise shows it.
 */
final class WindowToggleListener implements Listener {
	WindowToggleListener(Drarania owner) {
	}

	public final void handleEvent(Event e) {
		// A window that is open but not shown is handled like a closed one and brought up through
		// showMainWindow.
		if (Drarania.isMainWindowOpen() && Drarania.getMainWindow().isShown()) {
			Drarania.getMainWindow().minimizeWindow();
		} else {
			Drarania.showMainWindow();
		}
	}
}
