package drarania;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import drarania.config.SettingsDialog;

/**
 * Opens the settings dialog after lifting dialog suppression on the main
 * window.
 */
final class PreferencesListener implements Listener {
	public final void handleEvent(Event e) {
		Drarania.getLogger().logMessage("Preferences handler called");

		// Suppression is lifted before the settings dialog is created and is not restored by this
		// listener.
		MainWindow.setSuppressDialog(false);
		SettingsDialog dialog = SettingsDialog.create(Drarania.display);
		dialog.getShell().update();
		dialog.open();
	}
}
