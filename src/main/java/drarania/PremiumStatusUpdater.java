package drarania;

import drarania.connection.ConnectionStatus;

final class PremiumStatusUpdater implements Runnable {

	/** tray icon manager whose menu is updated */
	final ConnectionController owner;

	PremiumStatusUpdater(ConnectionController manager) {
		owner = manager;
	}

	@Override
	public final void run() {

		MainWindow win = Drarania.getMainWindow();
		win.updatePanel(owner.accountType);

		// The protection item has three states. Premium and connected is enabled. Non-premium is
		// enabled to advertise. Premium but not connected is disabled.
		if (owner.accountType == AccountState.PREMIUM
				&& owner.connectionState == ConnectionStatus.ALIVE) {	

			//make protection menu item available again
			owner.protectionMenuItem.setEnabled(true);
			owner.protectionMenuItem.setText(Drarania.uiContext.getTranslations().translate("vpntest"));
			
		} else if (owner.accountType != AccountState.PREMIUM) {	
			//make protection menu item available to advertise
			owner.protectionMenuItem.setEnabled(true);
			owner.protectionMenuItem.setText(Drarania.uiContext.getTranslations().translate("protectionfree"));
		} else {
			// disable protection menu item for premium
			owner.protectionMenuItem.setEnabled(false);
			owner.protectionMenuItem.setText(Drarania.uiContext.getTranslations().translate("protectiondisabled"));
		}

		// The reconnect runs on its own thread, so this task does not block on its sleeps and
		// polling.
		if (owner.isPremium() && owner.connectionState ==
			ConnectionStatus.ALIVE) {

			MainWindow.showPopup("Subscription activated","Thank you, your Netshade "
					+"premium subscription is active on this computer. Netshade will "
					+ "shortly reconnect to establish your Premium connection!",10);
			//start thread that reconnects after 10 seconds
			PremiumReconnectThread prt = new PremiumReconnectThread(this);
			prt.start();
		}
	}
}
