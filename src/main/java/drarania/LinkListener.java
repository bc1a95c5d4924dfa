/*
 * Routes a Link selection to AboutDialog.openExternal; for SWT Link events, event.text carries the
 * clicked anchor's href, which Program.launch then opens.
 */
package drarania;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class LinkListener implements Listener {

	private AboutDialog aboutDialog;

	LinkListener(final AboutDialog aboutDialog) {
		this.aboutDialog = aboutDialog;
	}

	@Override
	public void handleEvent(final Event event) {
		this.aboutDialog.openExternal(event.text);
	}
}
