package drarania;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import drarania.util.net.BrowserLauncher;

final class SupportListener extends SelectionAdapter {

	@Override
	public void widgetSelected(final SelectionEvent e) {
		Drarania.getLogger().info("Support handler called");

		// Opens the support address through BrowserLauncher on every selection.
		BrowserLauncher.openURL("http://support.examplevpn.example");
	}
}
