package drarania;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;


final class SupportListener extends SelectionAdapter {

	@Override
	public void widgetSelected(final SelectionEvent e) {
		Drarania.getLogger().info("Support handler called");

		// Opens the support address through AboutDialog.openExternal on every selection.
		AboutDialog.openExternal("http://support.examplevpn.example");
	}
}
