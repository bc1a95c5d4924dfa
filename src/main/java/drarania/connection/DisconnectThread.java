/*
 * Tears down the connection on user request while holding the connection manager's lock. It
 * unregisters restoreTask and stops the watcher if the sessions pool holds one. It then ends
 * OpenVPN, sets resolv-retry back to -1 and signals before releasing the lock.
 */
package drarania.connection;

import drarania.Drarania;

final class DisconnectThread extends Thread {
    private ConnectionManager connection;

    @Override
	public final void run() {
        Drarania.getConnectionManager().acquireLock();

        Drarania.removeAppListener(connection.restoreTask);

        Thread watcherThread = (Thread) Drarania.getSessions()
                .get("watcher");

        if (watcherThread != null) {
            // Setting this flag makes the IP watcher loop leave at its next check.
            connection.watcherStopRequested = true;

            Drarania.getSessions().remove("watcher");

            connection.stopWatcher(null);
        } else {
            ConnectionManager.log.info("no watcher thread in pool");
        }

        ConnectionManager.log.info("Terminating openvpn process on user request");
        connection.shutdownOpenVpn();

        Drarania.getConfig().setResolvRetry(-1);

        // Signalled while the lock is still held; NetworkWaitThread calls await under the same
        // lock.
        connection.signal();

        connection.releaseLock();
    }

    DisconnectThread(ConnectionManager connectionManager, String name) {
		super(name);
		this.connection = connectionManager;
	}
}
