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
	private TrayIconManager owner;

	ConnectionStateHandler(TrayIconManager manager,ConnectionStatus state,ConnectionStatus
			previousState) {
		owner = manager;
		this.state = state;
		this.previousState = previousState;
	}
	@Override
	public final void run() {
		// States not listed fall to default and leave the tray icon unchanged.
		switch(state) {
			case WAITING_FOR_NETWORK: {
				TrayIconManager.showWaitingForNetwork(owner);
				break;
			}
			// Shows the same icon as SHUTTING_DOWN.
			case SHOULD_STOP :
				TrayIconManager.showShuttingDown(owner);
				break;
			case ALIVE:
				// The restored popup appears only when leaving LIMITED, not on every change to
				// ALIVE.
				if (previousState == ConnectionStatus.LIMITED) {
					MainWindow.showPopup("Access Restored",
							"Netshade has re-established contact with our servers, your connection should"
							+" now be restored." , 10);
				}
				TrayIconManager.showConnected(owner);
				break;
				
			// Shown the same way as IN_PROGRESS.
			case HANDLED_ON_RESTART: //fall through
			case IN_PROGRESS :
				TrayIconManager.showInProgress(owner);
				break;
				
			case ERROR:
				TrayIconManager.showError(owner);
				break;
				
			case DISCONNECTED :
				TrayIconManager.showDisconnected(owner);
				break;
				
			case SHUTTING_DOWN :
				TrayIconManager.showShuttingDown(owner);
				break;
			
			// Only a popup is shown; the tray icon keeps its previous state.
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
				TrayIconManager.showLimited(owner);
				break;
		
			case LOCATING_SERVER :
				TrayIconManager.showLocatingServer(owner);
				break;
				
			default: break;
		}
		
	}
}
