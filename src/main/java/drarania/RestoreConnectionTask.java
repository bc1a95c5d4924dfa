package drarania;

import drarania.connection.ConnectionManager;

final class RestoreConnectionTask implements Runnable {

	public final void run() {
		ConnectionManager instance = ConnectionManager.getInstance();
		// Recovering is set first, so it is already in place while connectNow runs.
		instance.setRecovering(true);

		MainWindow.connectNow();
	}
}
