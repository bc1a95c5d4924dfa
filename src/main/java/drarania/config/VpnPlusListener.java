package drarania.config;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class VpnPlusListener implements Listener {
	
	private FilterTab owner;

	VpnPlusListener(final FilterTab referral) {
		this.owner = referral;
	}

	public final void handleEvent(final Event arg) {
		FilterTab.LOG.logMessage("VPN plus filters selected");
		// The filter change runs on its own thread, which notifies the listener once it has
		// finished.
		new VpnPlusThread(this.owner.listener).start();
	}

}
