/*
 * Blocks until the given OpenVPN process ends, logs its exit code and passes the process and code
 * to ConnectionManager.onProcessExited. A null process returns at once.
 */
package drarania.connection;

import drarania.util.Logger;

public final class OpenVpnExitWatcher implements Runnable {
    private final Process process;
    private final ConnectionManager connection;
    private static final Logger LOGGER = Logger.getInstance();

    public OpenVpnExitWatcher(Process process, ConnectionManager connection) {
        this.process = process;
        this.connection = connection;
    }

    public final void run() {
        if (process == null) {
            return;
        }
        try {
            process.waitFor();
            final int exitValue = process.exitValue();
            LOGGER.info("OpenVPN process exited with the code: " + exitValue);
            connection.onProcessExited(process, exitValue);
        } catch (InterruptedException ex) {
            LOGGER.info("Interrupted waiting for Drarania process");
            // An interrupt skips onProcessExited and restores the flag for whatever owns this
            // thread.
            Thread.currentThread().interrupt();
        }
    }
}
