/*
 * Hides the main window when the File menu's hide item is chosen; on platform 2 the shell is
 * minimized before it is hidden.
 */
package drarania;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class HideMenuListener extends SelectionAdapter {
    private MainWindow window;

    HideMenuListener(MainWindow mainTop) {
        this.window = mainTop;
    }

    public final void widgetSelected(SelectionEvent e) {
        window.hideWindow();
    }
}
