/*
 * Handles update callbacks. promptForUpdate asks the user through a modal dialog on the SWT
 * display thread and returns the answer, and notifyUpdateReady shows a 60-second popup asking for
 * a restart.
 */
package drarania;

import org.eclipse.swt.widgets.Display;

import drarania.update.UpdateCallback;

final class UpdateDownloadListener implements UpdateCallback {
	
	/** true when the user agreed to install the update */
	protected boolean accepted;
	
	final ConnectionController owner;
	
	UpdateDownloadListener(ConnectionController manager) {
		owner = manager;
		accepted = false;
	}
	
	@Override
	public final boolean promptForUpdate() {
		// syncExec blocks until UpdatePromptDialog has run and set accepted, so the value returned
		// is this answer.
		Display.getDefault().syncExec(new UpdatePromptDialog(this));
		return accepted;
	}

	@Override
	public final void notifyUpdateReady() {
		MainWindow.showPopup("Update downloaded",
				"A new version of netshade is now available," +
				" please restart Netshade to install."
				, 60);
	}
}
