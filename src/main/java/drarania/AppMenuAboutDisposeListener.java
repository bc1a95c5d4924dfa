package drarania;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

/**
 * Turns dialog suppression back on once the about dialog is disposed, if the
 * configuration has it enabled.
 */
final class AppMenuAboutDisposeListener implements DisposeListener {
	public final void widgetDisposed(DisposeEvent event) {
		// If the config is not enabled, suppression stays off after the about dialog closes.
		if (Drarania.getConfig().isTrayNotificationShown()) {
			MainWindow.setSuppressDialog(true);
		}
	}
}
