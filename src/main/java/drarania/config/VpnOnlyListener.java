package drarania.config;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class VpnOnlyListener implements Listener {
	
	private FilterTab owner;

	VpnOnlyListener(final FilterTab referral) {
		this.owner = referral;
	}

	public final void handleEvent(final Event arg) {
		FilterTab.LOG.logMessage("VPN only mode selected");
		// The filter change runs on its own thread, which notifies the listener once it has
		// finished.
		new VpnOnlyThread(this.owner.listener).start();
	}

}
