/*
 * Each selection opens a new About dialog, whose constructor builds and opens its own shell, so no
 * reference is kept.
 */
package drarania;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class AboutListener extends SelectionAdapter {

	@Override
	public void widgetSelected(final SelectionEvent e) {
		Drarania.getLogger().info("About handler called");
		new AboutDialog(Drarania.getMainWindow().shell);
	}
}
