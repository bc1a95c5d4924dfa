/*
 * Finds a server and connects, but only when built with locate true; otherwise run does nothing.
 * In order, it sets LOCATING_SERVER, loads proxy settings into profile, runs the preflight and
 * connects. If either exception is thrown, connectionFailed gets the matching user-facing message
 * and no further step runs.
 */
package drarania.connection;

import drarania.config.ProxySettings;
import drarania.connection.preflight.ConfigNotFoundException;
import drarania.connection.preflight.NoServersException;

final class ServerLocateThread extends Thread {
    private boolean locateServer;
    private ConnectionManager connection;

    @Override
	public final void run() {
        if (locateServer) {
            try {
                connection.stateMachine.setState(ConnectionStatus.LOCATING_SERVER);

                connection.profile = ProxySettings.fromSettings();

                connection.runPreflight();

                connection.connect();
            } catch (ConfigNotFoundException e) {
                connection.connectionFailed("The server config file could not be found.");
            } catch (NoServersException nse) {
                connection.connectionFailed("Could not locate a Drarania server.");
            }
        }
    }

    ServerLocateThread(ConnectionManager connectionManager, String name, boolean locate) {
		super(name);
		this.connection = connectionManager;
		locateServer = locate;
	}
}
