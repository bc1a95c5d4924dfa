/*
 * Runnable that aborts the current connection through the shared connection manager.
 */
package drarania;

import drarania.connection.ConnectionManager;

final class NetworkDownAbortTask implements Runnable {
	public final void run() {
		ConnectionManager.getInstance().abortConnection();
	}
}
