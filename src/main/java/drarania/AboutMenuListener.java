/*
 * Opens the about dialog from the help menu after clearing dialog suppression, which
 * AboutDisposeListener may set again once the dialog's shell is disposed.
 */
package drarania;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class AboutMenuListener extends SelectionAdapter {
    private MainWindow window;

    AboutMenuListener(MainWindow mainTop) {
        this.window = mainTop;
    }

    public final void widgetSelected(SelectionEvent e) {
        MainWindow.setSuppressDialog(false);

        AboutDialog ad;
        ad = new AboutDialog(window.shell);
        ad.getShell().addDisposeListener(new AboutDisposeListener(this));
        ad.getShell().update();
    }
}
