/*
 * Opens a modal yes/no update prompt with translated title and text over the controller's shell,
 * and writes whether the user chose Yes into the listener's accepted field.
 */
package drarania;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

final class UpdatePromptDialog implements Runnable {
	
	/** receives the user's answer */
	private UpdateDownloadListener listener;

	UpdatePromptDialog(UpdateDownloadListener listener) {
		this.listener = listener;
	}
	@Override
	public final void run() {
		MessageBox dialog = new MessageBox(listener.owner.shell,SWT.APPLICATION_MODAL | 
				SWT.YES | SWT.NO | SWT.ICON_INFORMATION);
		dialog.setText(Drarania.getUiContext().getTranslations().translateKey
				("dialogger.updates.title"));
		dialog.setMessage(Drarania.getUiContext().getTranslations().translateKey
				("dialogger.updates.prompt"));
		int result = dialog.open();
		// Any result other than Yes, including closing the box, sets accepted to false.
		listener.accepted = (result == SWT.YES)  ;
	}
}
