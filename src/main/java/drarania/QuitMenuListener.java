/*
 * Handles the quit item like the close button: the exit dialog when warnings are on, else shutdown
 * and process exit.
 */
package drarania;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class QuitMenuListener extends SelectionAdapter {
    private MainWindow window;

    QuitMenuListener(MainWindow mainTop) {
        this.window = mainTop;
    }

    public final void widgetSelected(SelectionEvent e) {
        // Fake a "close button pressed" event.
        window.closeOrHide(true, true);
    }
}
