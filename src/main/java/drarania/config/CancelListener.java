/*
 * Disposes the attached ExitDialog's shell on selection, closing the dialog without calling the
 * exit path.
 */
package drarania.config;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class CancelListener extends SelectionAdapter {

	private ExitDialog dialog;
	
	CancelListener(ExitDialog attachTo) {
		this.dialog = attachTo;
	}
	
	public void widgetSelected(SelectionEvent event) {
		dialog.shell.dispose();
	}

}
