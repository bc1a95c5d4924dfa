/*
 * Brings up the main window through Drarania.showMainWindow whenever the item is selected.
 */
package drarania;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class ShowMainWindowListener extends SelectionAdapter {

	@Override
	public void widgetSelected(final SelectionEvent e) {
		Drarania.showMainWindow();
	}
}
