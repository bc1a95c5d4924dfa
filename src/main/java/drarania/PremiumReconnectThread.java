/*
 * Waits ten seconds and shuts down OpenVPN, then polls every 100 ms until the controller reports
 * DISCONNECTED, and then connects again as if the connect button were pressed.
 */
package drarania;

import drarania.connection.ConnectionManager;
import drarania.connection.ConnectionStatus;

final class PremiumReconnectThread extends Thread {

	/** parent */
	private PremiumStatusUpdater updater;
	
	PremiumReconnectThread(PremiumStatusUpdater outer) {
		updater = outer;
	}
	
	@Override
	public final void run() {
		try {
			Thread.sleep(10000);
			//stop stuff
			ConnectionManager.getInstance().shutdownOpenVpn();
			//wait for the disconnected state
			while (updater.owner.connectionState != ConnectionStatus.DISCONNECTED) {
				// There is no timeout, so this waits until DISCONNECTED arrives; an interrupt ends
				// the thread without reconnecting.
				Thread.sleep(100);
			}
			
			//reconnect now
			ConnectionManager.getInstance().onConnectButtonPressed();
		} catch (InterruptedException e) {
			ConnectionController.log.error("Interrupted before reconnect, will not try.",e);
		}
	}
}
