/*
 * Flips the dialog's dontShowAgain flag on each checkbox selection, so the flag follows the
 * checkbox state.
 */
package drarania.config;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class DontShowListener implements Listener {

	private ExitDialog dialog;
	
	DontShowListener(ExitDialog attachTo) {
		this.dialog = attachTo;
	}
	
	public void handleEvent(Event event) {
		dialog.dontShowAgain = !dialog.dontShowAgain;
	}

}
