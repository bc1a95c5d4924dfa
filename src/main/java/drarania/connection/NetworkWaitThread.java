/*
 * Gets a connect attempt ready once the network is up. If the interface is down and the manager is
 * not active, it resumes the manager and returns. Otherwise it polls once a second until the
 * interface is up. It then records the public IP before connecting, for PostConnectIpCheck. Next
 * it takes the manager's lock and waits in await, starts the connection thread, clears the
 * restoring flag and releases the lock.
 */
package drarania.connection;

import drarania.Drarania;
import drarania.webapi.DraraniaWebApiV2;

final class NetworkWaitThread extends Thread {
    private ConnectionManager connection;

    @Override
	public final void run() {
        if (!Drarania.getStatusManager().isInterfaceUp()) {
            if (!Drarania.getConnectionManager().isActive()) {
                ConnectionManager.log.info("network status reported down while current context is not in alertable state. returning");

                Drarania.getConnectionManager().resume();
                return;
            }

            ConnectionManager.log.info("Default interface: " + Drarania.getStatusManager().getDefaultInterface());
            ConnectionManager.log.info("Interface state: " + Drarania.getStatusManager().isInterfaceUp());

            // setState runs on every one-second pass, so listeners get a WAITING_FOR_NETWORK
            // change each second until the interface is up.
            while (!Drarania.getStatusManager().isInterfaceUp()) {
                connection.stateMachine.setState(ConnectionStatus.WAITING_FOR_NETWORK);

                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    ConnectionManager.log.info("Interrupted waiting to test network");
                }
            }
        }
        try {
            // If this throws, ipBeforeConnect keeps its earlier value; PostConnectIpCheck does
            // nothing while it is null.
            connection.ipBeforeConnect = DraraniaWebApiV2.getInstance().getIpAddress();

            ConnectionManager.log.info("IP address before connection: " + connection.ipBeforeConnect);
        } catch (Exception e) {
            ConnectionManager.log.error("Exception getting IP address", e);
        }

        Drarania.getConnectionManager().acquireLock();
        try {
            Drarania.getConnectionManager().await();
        } catch (InterruptedException ie) {
            // Even after an interrupt here, the connection thread is still started and the lock
            // released below.
            ie.printStackTrace();
        }

        connection.startConnectionThread(true);

        Drarania.getConnectionManager().clearRestoring();
        Drarania.getConnectionManager().releaseLock();
    }

    NetworkWaitThread(ConnectionManager connectionManager, String name) {
		super(name);
		this.connection = connectionManager;
	}
}
