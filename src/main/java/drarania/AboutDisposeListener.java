/*
 * Once the about dialog's shell is disposed, turns dialog suppression back on if tray
 * notifications are shown.
 */
package drarania;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class AboutDisposeListener implements DisposeListener {
    AboutDisposeListener(AboutMenuListener aboutMenuListener) {
    }

    public final void widgetDisposed(DisposeEvent e) {
        if (Drarania.getConfig().isTrayNotificationShown()) MainWindow.setSuppressDialog(true);
    }
}
