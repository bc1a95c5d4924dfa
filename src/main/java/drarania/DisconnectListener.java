/*
 * Handles a disconnect press by logging a DisconnectEvent and then asking the connection manager
 * to abort the connection.
 */
package drarania;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import drarania.connection.ConnectionManager;
import drarania.util.events.DisconnectEvent;

/**
 * Tears down an in-progress vpn connection.
 */
final class DisconnectListener implements Listener {

    DisconnectListener(MainWindow mainTop) {
    }

    public final void handleEvent(Event e) {
        MainWindow.eventLog.log(new DisconnectEvent());

        ConnectionManager.getInstance().abortConnection();

        return;
    }
}
