/*
 * Opens the settings dialog on a settings-button press, after logging the event and clearing
 * dialog suppression.
 */
package drarania;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class SettingsButtonListener implements Listener {
    private MainWindow window;

    SettingsButtonListener(MainWindow mainTop) {
        this.window = mainTop;
    }

    public final void handleEvent(Event e) {
        window.openConfig();
    }
}
