/*
 * Turns a hide-button press into an Iconify event on the shell, so the same handlers run as for a
 * real minimize.
 */
package drarania;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

final class ShellNotifyListener implements Listener {
    private Shell shell;

    ShellNotifyListener(MainWindow mainTop, Shell shell) {
        this.shell = shell;
    }

    public final void handleEvent(Event e) {
        shell.notifyListeners(SWT.Iconify, null);
    }
}
