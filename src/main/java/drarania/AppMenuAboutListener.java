package drarania;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Opens the about dialog with dialog suppression lifted; suppression is
 * restored when the dialog is disposed.
 */
final class AppMenuAboutListener implements Listener {
	public final void handleEvent(Event e) {
		Drarania.getLogger().logMessage("About handler called");

		// Suppression is lifted before the dialog is built; AppMenuAboutDisposeListener turns it back on
		// when the dialog's shell is disposed.
		MainWindow.setSuppressDialog(false);
		AboutDialog dialog = new AboutDialog(Drarania.getMainWindow().shell);
		dialog.getShell().addDisposeListener(new AppMenuAboutDisposeListener());
		dialog.getShell().update();
	}
}
