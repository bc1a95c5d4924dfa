/*
 * Passes a close-button press to requestClose, which shows the exit dialog when exit warnings are
 * on and otherwise exits.
 */
package drarania;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class CloseButtonListener implements Listener {


    private MainWindow window;

    CloseButtonListener(MainWindow mainTop) {
        this.window = mainTop;
    }

    public final void handleEvent(Event e) {
        window.requestClose(true);
    }
}
