package drarania;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;

import drarania.util.NetworkStateObserver;

/**
 * Reacts to the network interface going up or down: on loss it notifies the
 * user and aborts the active connection, on recovery it restores a
 * connection that was marked for restoring.
 */
final class NetworkStateListener implements NetworkStateObserver {
	public final void onNetworkStateChanged(boolean bConnected) {
		Drarania.getLogger().logMessage(
				"iface: " + Drarania.statusManager.getInterfaceName()
						+ " has changed state: " + (bConnected ? "UP" : "DOWN"));
		if (!bConnected) {
			// On loss, only a live connection is acted on: the user gets a popup, the abort is
			// queued on the UI thread, and the connection is marked for restoring.
			if (Drarania.getConnection().isAlive()) {
				MainWindow.showPopup("Drarania Reconnecting",
						"Drarania will reconnect due to a temporary loss of network connectivity", 10);
				try
				{
					Display.getDefault().asyncExec(new NetworkDownAbortTask());
				}
				catch (SWTException e)
				{
					// asyncExec fails once the display is disposed; the error is logged and the
					// connection is still marked for restoring below.
					Drarania.logger.logError("SWTException running async thread, expect display was disposed.", e);
				}
				Drarania.getConnection().markRestoring();
			}
		} else if (bConnected) {
			// On recovery the connection is paused and the delay set before any restore; the
			// restore itself is queued to run later on the UI thread.
			Drarania.getConnection().pause();
			Drarania.getConfig().setResolvRetry(10);

			if (Drarania.getConnection().isInProgress())
				Drarania.getLogger().logMessage("Connection was in progress.");

			if (Drarania.getConnection().isRestoring()) {
				Drarania.getLogger().logMessage("Restoring connection...");
				Display.getDefault().asyncExec(new RestoreConnectionTask());
			}
		}
	}
}
