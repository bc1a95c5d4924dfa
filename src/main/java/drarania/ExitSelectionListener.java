package drarania;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Exits the application on selection, closing the main window first if it
 * is open. Aborts the exit if the main window refuses to close.
 */
final class ExitSelectionListener extends SelectionAdapter {
	ExitSelectionListener(Drarania owner) {
	}

	public final void widgetSelected(SelectionEvent e) {
		if (Drarania.isMainWindowOpen()) {
			MainWindow window = Drarania.getMainWindow();
			// A false result from requestClose(true) cancels the exit, leaving the window, the
			// tray icon and the process in place.
			if (!window.requestClose(true))
				return;
			window.shell.dispose();
		}
		Drarania.trayItem.dispose();

		System.exit(0);
	}
}
