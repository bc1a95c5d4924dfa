/*
 * Vetoes minimizing while a message box is open and otherwise hides the window; closing goes
 * through closeOrHide without the exit dialog.
 */
package drarania;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;

final class WindowShellListener extends ShellAdapter {
    private MainWindow window;

    WindowShellListener(MainWindow mainTop) {
        this.window = mainTop;
    }

    public final void shellDeactivated(ShellEvent e) {
    }

    public final void shellIconified(ShellEvent e) {
        if (window.dialogOpen) {
            e.doit = false;
        } else window.minimizeWindow();
    }

    public final void shellClosed(ShellEvent e) {
        MainWindow.log.info("Shell closed");
        if (!window.closeOrHide(true, false)) e.doit = false;
    }
}
