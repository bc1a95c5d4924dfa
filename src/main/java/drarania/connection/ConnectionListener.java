/*
 * Callbacks that the ConnectionManager sends to registered listeners on state changes and errors.
 */
package drarania.connection;

public interface ConnectionListener {

  public void onStateChanged(ConnectionStatus from, ConnectionStatus to);
  
  public void onErrorMessage(String msg);
  
  public void onError(String msg, int code, boolean restartable);
}
