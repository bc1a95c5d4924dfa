/*
 * On each app tick, restarts the connection once failedIpChecks, counted by the IP watcher,
 * reaches 6. It sets RECOVERING, aborts, marks the manager as recovering and then acts as if
 * connect were pressed. Below 6 a tick does nothing.
 */
package drarania.connection;

import drarania.util.TickListener;

final class LostConnectionHandler implements TickListener {

    private ConnectionManager connection;

    public final void onTick() {
        if (connection.failedIpChecks >= 6L) {
            ConnectionManager.log.info("Connection seems to be lost: noConnectionCounter = " + connection.failedIpChecks);
            ConnectionManager.log.info("Trying to restart connection.");
            connection.stateMachine.setState(ConnectionStatus.RECOVERING);
            connection.abortConnection();
            connection.setRecovering(true);
            connection.onConnectButtonPressed();
        }
    }

    LostConnectionHandler(ConnectionManager connectionManager) {
		this.connection = connectionManager;
	}
}
