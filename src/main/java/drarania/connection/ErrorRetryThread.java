/*
 * Retries a failed connect on its own thread. It sets ERROR, dispatches an "error" event and stops
 * OpenVPN, waits one second, then sets IN_PROGRESS and launches OpenVPN again. An interrupt during
 * the wait ends the thread without relaunching. Unlike ConnectErrorThread it only logs retryCount
 * and never checks or increments it.
 */
package drarania.connection;

import drarania.events.DispatchedEvent;

final class ErrorRetryThread extends Thread {
    private ConnectionManager connection;

    @Override
	public final void run() {
        ConnectionManager.log.info("onConnectError. Tries so far: " + connection.retryCount);

        connection.stateMachine.setState(ConnectionStatus.ERROR);

        connection.dispatchEvent(new DispatchedEvent("error"));

        connection.shutdownOpenVpn();
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            ConnectionManager.log.info("Interrupted waiting to retry.");
            Thread.currentThread().interrupt();
            return;
        }

        connection.stateMachine.setState(ConnectionStatus.IN_PROGRESS);

        connection.launchOpenVpn();
    }

    ErrorRetryThread(ConnectionManager connectionManager) {
		this.connection = connectionManager;
	}
}
