/*
 * Runnable wrapper that NotifyCommand queues to run Drarania.notifyUpdateAvailable.
 */
package drarania;

final class NotifyTask implements Runnable {

	@Override
	public void run() {
		Drarania.notifyUpdateAvailable();
	}
}
