package drarania;

import drarania.connection.ConnectionManager;

/**
 * The Class RestoreConnectionTask.
 */
final class RestoreConnectionTask implements Runnable {

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		ConnectionManager instance = ConnectionManager.getInstance();
		// Recovering is set first, so it is already in place while connectNow runs.
		instance.setRecovering(true);

		MainWindow.connectNow();
	}
}
