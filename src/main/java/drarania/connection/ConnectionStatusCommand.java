/*
 * Console command "connection", which prints each connection state of the given manager as a
 * name=true/false line. When its Boolean argument is false, it also shuts openvpn down through the
 * manager.
 */
package drarania.connection;

import java.io.OutputStream;
import java.io.PrintWriter;

import core.Command;

final class ConnectionStatusCommand implements Command {
  private ConnectionManager manager;

  ConnectionStatusCommand(ConnectionManager manager) {
    this.manager = manager;
  }
  
  public final int execute(OutputStream out, Object[] args) {
    // Autoflush is on, so each println reaches the stream at once. The writer is never closed,
    // which leaves the stream to the caller.
    PrintWriter pw = new PrintWriter(out, true);
    
    pw.println("alive?=" + this.manager.stateMachine.isInState(ConnectionStatus.ALIVE));
    pw.println("connectionrestoringscheduled?=" + this.manager.restoring);
    pw.println("error?=" + this.manager.stateMachine.isInState(ConnectionStatus.ERROR));
    pw.println("shouldstop?=" + this.manager.stateMachine.isInState(ConnectionStatus.SHOULD_STOP));
    pw.println("inprogress?=" + this.manager.stateMachine.isInState(ConnectionStatus.IN_PROGRESS));
    pw.println("disconnected?=" + this.manager.stateMachine.isInState(ConnectionStatus.DISCONNECTED));
    pw.println("shuttingdown?=" + this.manager.stateMachine.isInState(ConnectionStatus.SHUTTING_DOWN));
    if(args != null) {
      // Only the first argument is read. With args null, only the status is printed, and a true
      // argument changes nothing.
      Boolean b = (Boolean) args[0];
      if(!b) {
        pw.println("disconnecting...");
        this.manager.shutdownOpenVpn();
      }
    }
    return 1;
  }
  
  public final String doc() {
    return "<boolean>\r\n\tshow connection status\r\n\tif boolean argument supplied and it's 'false',\r\n\tbreak running connection";
  }
  
  public final String getCommandString() {
    return "connection";
  }
  
  public final Class[] getArgumentTypes() {
    return new Class[] { Boolean.class };
  }
}
