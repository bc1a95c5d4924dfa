package drarania;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Re-dispatches a selection as a menu-detect event (SWT.MenuDetect) on the tray
 * item.
 */
final class NotifySelectionListener extends SelectionAdapter {
	NotifySelectionListener(Drarania owner) {
	}

	public final void widgetSelected(SelectionEvent e) {
		// No event object is passed, so SWT builds a fresh one for the listeners.
		Drarania.trayItem.notifyListeners(SWT.MenuDetect, null);
	}
}
