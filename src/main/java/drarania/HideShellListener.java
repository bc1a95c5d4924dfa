/*
 * Runs on the shell's Iconify event, including the one the hide button fires, and hides the
 * window.
 */
package drarania;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class HideShellListener implements Listener {
    private MainWindow window;

    HideShellListener(MainWindow window) {
        this.window = window;
    }

    public final void handleEvent(Event e) {
        window.hideWindow();
    }
}
