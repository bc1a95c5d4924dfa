/*
 * Restores the window when the shell is deiconified: it is made visible and, on platform 2,
 * un-minimized.
 */
package drarania;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class ShowShellListener implements Listener {
    private MainWindow window;

    ShowShellListener(MainWindow window) {
        this.window = window;
    }

    public final void handleEvent(Event e) {
        window.restoreWindow();
    }
}
