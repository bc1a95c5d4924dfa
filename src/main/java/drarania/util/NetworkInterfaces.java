package drarania.util;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the default network interface: the first one that is up and is neither loopback nor
 * point-to-point (so a VPN tunnel does not count).
 */
public class NetworkInterfaces {

  private static final long POLL_MILLIS = 2000;

  private final List<NetworkStateObserver> observers =
      new CopyOnWriteArrayList<NetworkStateObserver>();

  private Thread poller = null;

  public static NetworkInterfaces create() {
    return new NetworkInterfaces();
  }

  public final void addListener(NetworkStateObserver observer) {
    observers.add(observer);
  }

  /**
   * The default interface, or null when none is up.
   */
  public final NetworkInterface getDefaultInterface() {
    try {
      Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
      while (all != null && all.hasMoreElements()) {
        NetworkInterface nif = all.nextElement();
        if (nif.isUp() && !nif.isLoopback() && !nif.isPointToPoint()) {
          return nif;
        }
      }
    } catch (SocketException e) {
      Logger.getInstance().error("Could not list network interfaces", e);
    }
    return null;
  }

  public final String getInterfaceName() {
    NetworkInterface nif = getDefaultInterface();
    return nif == null ? null : nif.getName();
  }

  public final boolean isInterfaceUp() {
    return getDefaultInterface() != null;
  }

  /**
   * Starts polling; observers are told each time the state changes.
   */
  public final synchronized void start() {
    if (poller != null) {
      return;
    }
    poller = new Thread("network-state") {
      @Override
      public void run() {
        boolean up = isInterfaceUp();
        while (true) {
          try {
            Thread.sleep(POLL_MILLIS);
          } catch (InterruptedException e) {
            return;
          }
          boolean now = isInterfaceUp();
          if (now != up) {
            up = now;
            for (NetworkStateObserver observer : observers) {
              observer.onNetworkStateChanged(now);
            }
          }
        }
      }
    };
    poller.setDaemon(true);
    poller.start();
  }
}
