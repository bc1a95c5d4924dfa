/*
 * Handles the shutdown command: a live connection is disconnected on the calling thread first,
 * then ShutdownTask is queued to the UI thread to end the process.
 */
package drarania;

import java.io.OutputStream;

import core.Command;

/**
 * Instruct the client to disconnect and to shut down the program.
 *
 */
final class ShutdownCommand implements Command {

	public int execute(final OutputStream stream, final Object[] args) {
		if (Drarania.getConnectionManager().isAlive()) {
			Drarania.disconnect();
		}
		Drarania.runOnUiThread(new ShutdownTask());
		return 1;
	}

	public String doc() {
		return "disconnect and shutdown examplevpn - no arguments required";
	}

	public String getCommandString() {
		return "shutdown";
	}

	@Override
	public Class[] getArgumentTypes() {
		return new Class[]{null};
	}
}
