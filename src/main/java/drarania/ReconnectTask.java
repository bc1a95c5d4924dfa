package drarania;

final class ReconnectTask implements Runnable {

	@Override
	public void run() {
		// The recovering flag is set before connectNow is called.
		drarania.connection.ConnectionManager.getInstance().setRecovering(true);
		MainWindow.connectNow();
	}
}
