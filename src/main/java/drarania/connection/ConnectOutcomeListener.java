/*
 * A one-shot listener for the outcome of a connect attempt, which reads the event source as a
 * status string. "unconnected" aborts the connection and returns before the removal at the end, so
 * the listener stays registered. "connected" resets the timeout, registers restoreTask for app
 * ticks, starts monitoring and the watcher, and then removes the listener. Any other string, or a
 * source that is not a String, only removes it.
 */
package drarania.connection;

import drarania.Drarania;
import drarania.events.DispatchedEvent;
import drarania.events.TypedListener;
import drarania.util.Logger;

final class ConnectOutcomeListener extends TypedListener {
    private ConnectionManager connection;

    @Override
	public final void onEvent(DispatchedEvent event) {
        if (Drarania.getConfig().isDebugConsole()) {
            Logger.logStatic(this);
        }

        ConnectionManager.log.info("finalizer: connection: entered");

        // The empty default keeps the equals checks below from meeting null when the source is not
        // a String.
        String ev = "";
        if ((event.getSource() instanceof String)) {
            ev = (String) event.getSource();
            ConnectionManager.log.info("Got ev: " + ev);
        }

        if (ev.equals("unconnected")) {
            connection.abortConnection();
            return;
        }
        if (ev.equals("connected")) {
            ConnectionManager.log.info("[1] Connection established.");

            ConnectionManager.log.info("Reset noConnectionCounter.");
            connection.resetTimeout();

            ConnectionManager.log.info("Adding tick listener for connection.");
            Drarania.addAppListener(connection.restoreTask);

            connection.startMonitoring();

            connection.startWatcher();
        }

        Drarania.getConnectionManager().removeEventListener(this);
    }

    ConnectOutcomeListener(ConnectionManager connectionManager) {
		this.connection = connectionManager;
	}
}
