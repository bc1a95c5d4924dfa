/*
 * Toggles the VPN from a menu item: the main window is shown first, then a live or in-progress
 * connection is stopped; otherwise a connection starts.
 */
package drarania;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import drarania.util.events.ConnectRequest;
import drarania.util.events.DisconnectEvent;

final class ToggleConnectionListener extends SelectionAdapter {

	@Override
	public void widgetSelected(final SelectionEvent e) {
		if (!Drarania.getMainWindow().isShown()) {
			Drarania.showMainWindow();
		}
		// An in-progress attempt counts as connected, so a click while connecting cancels it.
		if (Drarania.getConnectionManager().isAlive()
				|| Drarania.getConnectionManager().isInProgress()) {
			Drarania.eventBus.post(new DisconnectEvent());
			Drarania.disconnect();
		} else {
			Drarania.eventBus.post(new ConnectRequest());
			MainWindow.connectNow();
		}
	}
}
