/*
 * Writes the current network and connectivity state to the connection log; the constructor ignores
 * its argument.
 */
package drarania.connection;

import drarania.util.Environment;

final class EnvironmentLogger implements Runnable {

    EnvironmentLogger(ConnectionManager cm) {

    }

    public final void run() {
        ConnectionManager.log.info(Environment.getNetworkState());
        ConnectionManager.log.info(Environment.getConnectivityState());
    }
}
