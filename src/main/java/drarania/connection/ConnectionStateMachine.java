/*
 * Holds a ConnectionManager's current ConnectionStatus, starting at DISCONNECTED. Both methods
 * synchronize on the instance, so a transition and a state test never interleave. setState posts a
 * StateChangedEvent carrying the old and new names, the remote endpoint, the local address and the
 * protocol. It then logs and calls every listener with (new, old), and stores the new state last.
 */
package drarania.connection;

import drarania.util.events.StateChangedEvent;

final class ConnectionStateMachine {
    private ConnectionStatus state;

    public final synchronized void setState(ConnectionStatus newState) {
        ConnectionManager.eventBus.post(new StateChangedEvent(
                state.toString(),
                newState.toString(),
                connection.getRemoteEndpoint(),
                connection.localAddress,
                connection.protocol
        ));

        ConnectionManager.log.info(
                "Changing connection state from " +
                        state.toString() + " to " + newState.toString());

        if (connection.listeners.size() <= 0) {
            ConnectionManager.log.info("No state listeners for CM!");
        }

        for (ConnectionListener listener : connection.listeners) {
            listener.onStateChanged(newState, state);
        }

        // Assigning after the listener loop means the event and every listener still see the old
        // value in state during the call.
        state = newState;
    }

    /**
     * Returns true if the current state equals any argument; called with no arguments it returns
     * false.
     */
    public final synchronized boolean isInState(ConnectionStatus... values) {
        for (ConnectionStatus checkState : values) {
            if (state == checkState) {
                return true;
            }
        }
        return false;
    }

    ConnectionStateMachine(ConnectionManager connectionManager) {
		this.connection = connectionManager;
		state = ConnectionStatus.DISCONNECTED;
	}

    ConnectionStateMachine(ConnectionManager connectionManager, byte unused) {
        this(connectionManager);
    }

    private ConnectionManager connection;
}
