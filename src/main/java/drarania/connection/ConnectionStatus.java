/*
 * The states a connection can be in, as stored by ConnectionStateMachine and passed to listeners.
 */
package drarania.connection;

public enum ConnectionStatus {
    SHOULD_STOP,
    ALIVE,
    HANDLED_ON_RESTART,
    ERROR,
    IN_PROGRESS,
    DISCONNECTED,
    SHUTTING_DOWN,
    RECOVERING,
    LIMITED,
    LOCATING_SERVER,
    WAITING_FOR_NETWORK;

    private ConnectionStatus() {
    }
}
