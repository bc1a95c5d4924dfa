package drarania.config;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Upgrade listener.
 *
 */
final class UpgradeListener implements Listener {
	
	UpgradeListener() { }

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
	 */
	public final void handleEvent(final Event arg) {
		// Opens the page on a new thread so the handler returns at once.
		new UpgradeThread().start();
		return;
	}

}
