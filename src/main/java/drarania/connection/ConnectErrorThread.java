/*
 * Handles a failed connect attempt on its own thread. Both branches set the state machine to
 * ERROR, dispatch an "error" event and stop OpenVPN. While retryCount is below 2 it waits one
 * second, counts the try and asks the main window to reconnect. Once retries are used up it
 * instead shows every listener the error text and stops the watcher.
 */
package drarania.connection;

import drarania.Drarania;
import drarania.events.DispatchedEvent;

final class ConnectErrorThread extends Thread {
    private ConnectionManager connection;

    @Override
	public final void run() {
        ConnectionManager.log.info("onConnectError. Tries so far: " + connection.retryCount);
        // retryCount 0 and 1 both retry, so the third failure in a row, at count 2, takes the else
        // branch.
        if (connection.retryCount < 2) {
            connection.stateMachine.setState(ConnectionStatus.ERROR);

            connection.dispatchEvent(new DispatchedEvent("error"));

            connection.shutdownOpenVpn();
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                ConnectionManager.log.info("Interrupted waiting to retry.");
                // Restoring the interrupt flag and returning skips both the count increment and
                // the reconnect.
                Thread.currentThread().interrupt();
                return;
            }

            // The count rises only after the full wait, so an interrupted retry is not counted.
            connection.retryCount += 1;

            Drarania.getMainWindow().reconnect();
        } else {
            connection.stateMachine.setState(ConnectionStatus.ERROR);

            connection.dispatchEvent(new DispatchedEvent("error"));

            connection.shutdownOpenVpn();

            for (ConnectionListener listener : connection.listeners) {
                listener.onErrorMessage("Connection Error.\nIt is possible the DHCP server has not come up.\nPlease try again.");
            }

            connection.stopWatcher(0);
        }
    }

    ConnectErrorThread(ConnectionManager connectionManager) {
		this.connection = connectionManager;
	}
}
