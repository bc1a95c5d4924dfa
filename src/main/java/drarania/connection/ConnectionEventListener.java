/*
 * Turns management-interface events into calls on the ConnectionManager it was built with. A
 * "connected" type calls onConnected, "error" calls onConnectionError, "reconnecting" calls
 * restoreConnection, and any other type is only logged. The manager reference is the only state
 * the listener holds.
 */
package drarania.connection;

import drarania.config.ConfigurationManager;
import drarania.events.ManagementEvent;
import drarania.events.ManagementEventListener;
import drarania.util.Logger;

/**
 * Listener of ManagementClient generated events.
 *
 */
final class ConnectionEventListener extends ManagementEventListener {
  
  private Logger log = Logger.getInstance();
  
  
  private ConnectionManager manager = null;
  
  
  
  /**
   * Creates new connection events listener.
   * @param monitor
   */
  public ConnectionEventListener(ConnectionManager monitor) {
    this.manager = monitor;
  }
  
  /*
   * is aroused by {@link drarania.connection.ManagementClient}
   * when openvpn emits specific messages, like CONNECTED or ERROR
   * 
   */
  @Override
  public final void onEvent(ManagementEvent e) {
    
	  if(ConfigurationManager.getInstance().isDebugConsole()){
		  Logger.logStatic(this);
	  }
	 
    // Events that are null or have no type are dropped silently. Matching is by exact,
    // case-sensitive string, so "Connected" ends up in the unhandled branch.
    if(e != null && e.getType() != null) {
      if(e.getType().equals("connected")) {
        manager.onConnected();
      }
      else if(e.getType().equals("error")) {
        manager.onConnectionError(); 
      }
      else if(e.getType().equals("addroutes")) {
         log.info("ConnectionManager: Adding routes.");
      }
      else if(e.getType().equals("assignip")) {
        log.info("ConnectionManager: Assigning ip to the peer.");   
      }
      else if(e.getType().equals("reconnecting")) {
        log.info("Handling reconnect state");
        // restoreConnection runs on the thread that delivered the event.
        manager.restoreConnection();
      }
      else {
        log.info("ConnectionManager: Unhandled event: " + e.getType());
      }  
    }
  }
}
