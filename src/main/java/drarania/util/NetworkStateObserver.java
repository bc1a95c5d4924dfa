package drarania.util;

/**
 * Told when the default network interface goes up or down.
 */
public interface NetworkStateObserver {
  void onNetworkStateChanged(boolean connected);
}
