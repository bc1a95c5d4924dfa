/*
 * Pauses one second, then compares the public IP fetched now with ipBeforeConnect, which
 * NetworkWaitThread records. It posts IpNotChangedEvent when the two match. It does nothing if
 * there is no earlier address, or if the state is no longer ALIVE after the pause.
 */
package drarania.connection;

import drarania.util.events.IpNotChangedEvent;
import drarania.webapi.DraraniaWebApiV2;

final class PostConnectIpCheck implements Runnable {
    private ConnectionManager connection;

    public final void run() {
        if (connection.ipBeforeConnect == null) {
            return;
        }
        try {
            /* Short pause before testing the connection. */
            Thread.sleep(1000L);

            // Testing only in ALIVE means a connection that dropped during the pause is not
            // checked.
            if (!connection.stateMachine.isInState(ConnectionStatus.ALIVE)) {
                ConnectionManager.log.info("Connection was disabled prior to IP test");
                return;
            }

            String ipAfterConnect = DraraniaWebApiV2.getInstance().getIpAddress();
            // ipBeforeConnect is non-null here. An unchanged IP posts IpNotChangedEvent; a different or
            // null result posts nothing.
            if (connection.ipBeforeConnect.equals(ipAfterConnect)) {
                ConnectionManager.eventBus.post(new IpNotChangedEvent());
            }

            ConnectionManager.log.info("IP address after connection: " + ipAfterConnect);
        } catch (Exception e) {
            // Any failure, including an interrupted sleep, is only logged.
            ConnectionManager.log.error("Exception getting IP address post connection", e);
        }
    }

    PostConnectIpCheck(ConnectionManager connectionManager) {
		this.connection = connectionManager;
	}
}
