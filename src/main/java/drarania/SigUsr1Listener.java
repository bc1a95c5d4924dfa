/*
 * Menu action that asks the connection manager to send its management signal, logging the call
 * first.
 */
package drarania;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import drarania.connection.ConnectionManager;

/**
 * Sends SIGUSR1 through the connection manager when selected.
 */
final class SigUsr1Listener extends SelectionAdapter {
	/**
	 * The owner argument is not stored.
	 */
	SigUsr1Listener(Drarania owner) {
	}

	public final void widgetSelected(SelectionEvent e) {
		Drarania.getLogger().logMessage("Send SIGUSR1 handler called");
		ConnectionManager.getInstance().sendManagementSignal();
	}
}
