/*
 * Starts a new UpgradeThread on each selection event, so the handler returns at once.
 */
package drarania.config;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class UpgradeListener implements Listener {
	
	UpgradeListener() { }

	public final void handleEvent(final Event arg) {
		new UpgradeThread().start();
	}

}
