/*
 * Runnable that aborts the singleton ConnectionManager's connection; ResetConnectionCommand queues
 * it before reconnecting.
 */
package drarania;

final class ResetDisconnectTask implements Runnable {

	@Override
	public void run() {
		drarania.connection.ConnectionManager.getInstance().abortConnection();
	}
}
