/*
 * Selection handler that logs the click and opens the configuration view through the main window's
 * openConfig.
 */
package drarania;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class SettingsListener extends SelectionAdapter {

	@Override
	public void widgetSelected(final SelectionEvent e) {
		Drarania.getLogger().info("Settings handler called");
		Drarania.getMainWindow().openConfig();
	}
}
