/*
 * Menu counterpart of SettingsButtonListener: choosing the settings item logs the event, clears
 * suppression and opens settings.
 */
package drarania;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class SettingsMenuListener extends SelectionAdapter {
    private MainWindow window;

    SettingsMenuListener(MainWindow mainTop) {
        this.window = mainTop;
    }

    public final void widgetSelected(SelectionEvent e) {
        window.openConfig();
    }
}
