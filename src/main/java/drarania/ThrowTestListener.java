/*
 * Casting null to String and calling toString throws a NullPointerException on every selection, so
 * nothing is logged.
 */
package drarania;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class ThrowTestListener extends SelectionAdapter {

	@Override
	public void widgetSelected(final SelectionEvent e) {
		Drarania.getLogger().info(((String) null).toString());
	}
}
