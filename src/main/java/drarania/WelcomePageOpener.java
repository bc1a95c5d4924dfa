package drarania;

import drarania.connection.ConnectionManager;

/**
 *  Hides the main window and opens the welcome page, unless the
 *  connection is recovering, the start page is suppressed or
 *  the welcome page is turned off.
 */
final class WelcomePageOpener implements Runnable {
	
	/**
	 * The owner argument is not kept; the task uses static accessors only.
	 */
	WelcomePageOpener(ConnectionController owner) {
	}
	
	@Override
	public final void run() {
		// The window is hidden even when the page is not opened.
		Drarania.getMainWindow().hideWindow();
		if (!ConnectionManager.getInstance().isRecovering()
				&& !Drarania.isStartPageSuppressed()
				&& Drarania.getConfig().isOpenBrowserOnConnect()) {
			AboutDialog.openExternal("http://start.netshade.example");
		}
		// The recovered connection is up and its page decided: a later connect opens the page again.
		ConnectionManager.getInstance().setRecovering(false);
	}
	
}
