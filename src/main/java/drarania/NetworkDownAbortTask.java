package drarania;

import drarania.connection.ConnectionManager;

/**
 * The Class NetworkDownAbortTask.
 */
final class NetworkDownAbortTask implements Runnable {
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		// Queued by NetworkStateListener on the UI thread when the network goes down.
		ConnectionManager.getInstance().abortConnection();
	}
}
