/*
 * Polls an IP-check URL to tell a working tunnel from a degraded one. Only one watcher runs at a
 * time: the thread returns at once if stateLock is taken, and releases it in finally. Each pass
 * checks whether the OpenVPN process has exited and fetches the URL. A response that is not a
 * dotted IPv4 address counts as a failure. When watcherActive, a pass sets ALIVE or LIMITED and
 * counts failures in failedIpChecks, which LostConnectionHandler reads. The loop ends on
 * watcherStopRequested, a dead process or an interrupt.
 */
package drarania.connection;

import java.io.IOException;

import drarania.Drarania;
import drarania.util.ClientIDManager;
import drarania.util.Environment;
import drarania.util.UrlFetcher;

final class IpWatcherThread extends Thread {
    private ConnectionManager connection;

    @Override
	public final void run() {
        ConnectionManager.log.info("Entering watcher thread");

        if (!connection.stateLock.tryLock()) {
            ConnectionManager.log.info("watcher thread: lock held by another instance\nLeaving watcher thread");
            return;
        } else {
            ConnectionManager.log.info("watcher thread: lock acquired");
        }

        // Cleared only after the lock is taken, so a stop request made before this thread got the
        // lock is discarded.
        connection.watcherStopRequested = false;
        try {
            // The configured delay is in seconds, so 30 becomes 30000 ms between checks.
            connection.timeoutMillis = Drarania.getConfig().getFakedIpDelay() * 1000;
            String checkUrl = Drarania.getConfig().getIpUrl();
            try {
                // If no client id can be read, the URL is used as configured and polling still
                // goes ahead.
                checkUrl += "?id=" + new ClientIDManager().getClientId().toString();
            } catch (IOException ex) {
                ConnectionManager.log.error("Could not append id to IP check URL", ex);
            }

            while (!connection.watcherStopRequested) {
                try {
                    if (Drarania.getConnectionManager().getProcess() != null) {
                        // exitValue throws IllegalThreadStateException while the process runs, so
                        // for a live process the empty catch below is the normal path.
                        int exitCode = Drarania.getConnectionManager().getProcess()
                                .exitValue();
                        // A negative exit code fails this test, so the loop carries on as if the
                        // process were running.
                        if (exitCode >= 0) {
                            ConnectionManager.log.info("openvpn> process seems to be died unexpectedly.");

                            connection.abortConnection();
                            break;
                        }
                    }
                } catch (IllegalThreadStateException ex) {
                    // process is still running
                }

                String response = null;

                UrlFetcher fetcher = new UrlFetcher(checkUrl);
                try {
                    response = fetcher.fetch();
                } catch (Exception ex) {
                    ConnectionManager.log.error("caught an exception performing IP check request", ex);
                }

                ConnectionManager.log.info("watcher: issuing IP discovery request " + checkUrl);

                if ((response != null)
                    && (!response.matches("\\b\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\b"))) {
                    // Logs at most the first 140 characters plus "...", so a 500-character page
                    // logs as 143.
                    String tmp = response.length() < 141 ? response : response.substring(0, 140) + "...";
                    ConnectionManager.log.info("Response was not an IP address: " + tmp);
                    response = null;
                }

                ConnectionManager.log.info("watcher: updating IP result = " + response);
                // While watcherActive is false the fetch still runs, but the state, the counter
                // and the delay are left alone.
                if (connection.watcherActive) {
                    ConnectionManager.log.info("noConnectionCounter: " + connection.failedIpChecks);

                    if (response != null) {
                        connection.stateMachine.setState(ConnectionStatus.ALIVE);
                        connection.resetTimeout();
                    } else {
                        connection.stateMachine.setState(ConnectionStatus.LIMITED);
                        ConnectionManager.log.info(Environment.getDnsState());
                        connection.failedIpChecks += 1L;
                        // After a failure the next check comes 5 seconds later rather than after
                        // the configured delay.
                        connection.timeoutMillis = 5000;
                    }
                }

                try {
                    ConnectionManager.log.info("Thread feeder: sleeping for " + connection.timeoutMillis / 1000 + " seconds");
                    Thread.sleep(connection.timeoutMillis);
                } catch (InterruptedException e) {
                    ConnectionManager.log.error("watcher caught InterruptedException", e);
                    // An interrupt leaves the loop, and finally still releases the lock.
                    break;
                }
            }
        } finally {
            connection.stateLock.unlock();
            ConnectionManager.log.info("watcher thread: lock released");
        }
        ConnectionManager.log.info("watcher exits");
    }

    IpWatcherThread(ConnectionManager connectionManager, String name) {
		super(name);
		this.connection = connectionManager;
	}
}
