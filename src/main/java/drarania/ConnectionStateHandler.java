/*
 * Turns a connection status change into a tray icon update on the ConnectionController, a
 * ten-second popup, or both. The previous status matters only for a move from LIMITED back to
 * ALIVE, which adds a popup saying access is restored.
 */
package drarania;

import drarania.connection.ConnectionStatus;

/**
 * Runnable that applies a connection state change to the tray icon
 * and shows the matching popups.
 */
final class ConnectionStateHandler implements Runnable {
	
	/** new state */
	private ConnectionStatus state;
	
	/** state before the change */
	private ConnectionStatus previousState;
	
	/** our tray icon manager */
	private ConnectionController owner;

	ConnectionStateHandler(ConnectionController manager,ConnectionStatus state,ConnectionStatus
			previousState) {
		owner = manager;
		this.state = state;
		this.previousState = previousState;
	}
	@Override
	public final void run() {
		switch(state) {
			case WAITING_FOR_NETWORK: {
				owner.showWaitingForNetworkState();
				break;
			}
			// SHOULD_STOP and SHUTTING_DOWN both end in the same aborting state.
			case SHOULD_STOP :
				owner.showAbortingState();
				break;
			case ALIVE:
				if (previousState == ConnectionStatus.LIMITED) {
					MainWindow.showPopup("Access Restored",
							"Netshade has re-established contact with our servers, your connection should"
							+" now be restored." , 10);
				}
				owner.showEnabledState();
				break;
				
			// HANDLED_ON_RESTART is shown exactly like IN_PROGRESS, as the securing state.
			case HANDLED_ON_RESTART: //fall through
			case IN_PROGRESS :
				owner.showSecuringState();
				break;
				
			case ERROR:
				owner.showErrorState();
				break;
				
			case DISCONNECTED :
				owner.showDisabledState();
				break;
				
			case SHUTTING_DOWN :
				owner.showAbortingState();
				break;
			
			// RECOVERING only shows a popup and leaves the tray icon in its current state.
			case RECOVERING :
				MainWindow.showPopup("Connection Recovering"
						, "Netshade has encountered a connection error and is recovering."
						, 10);
				break;
				
				//connection limited, network is up but not accessible
			case LIMITED : 
				MainWindow.showPopup("Limited Access"
						, "Netshade has lost contact with the network, you may experience"
						+" browsing problems. Will reconnect in 30 seconds."
						, 10);
				owner.showLimitedState();
				break;
		
			case LOCATING_SERVER :
				owner.showLocatingState();
				break;
				
			// Statuses not listed above change nothing.
			default: break;
		}
		
	}
}
