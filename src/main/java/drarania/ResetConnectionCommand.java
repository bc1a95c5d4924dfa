/*
 * Handles the invreset command by tearing down a live connection and reconnecting it; when no
 * connection is alive it does nothing and still returns 1.
 */
package drarania;

import java.io.OutputStream;

import core.Command;

final class ResetConnectionCommand implements Command {

	@Override
	public int execute(final OutputStream stream, final Object[] args) {
		Drarania.logger.info("Reset connection on request");
		if (Drarania.getConnectionManager().isAlive()) {
			Drarania.getConnectionManager().createCondition();
			// The abort task is submitted before markRestoring and the reconnect task, so
			// ResetDisconnectTask reaches runOnUiThread ahead of ReconnectTask.
			Drarania.runOnUiThread(new ResetDisconnectTask());
			Drarania.getConnectionManager().markRestoring();
			Drarania.runOnUiThread(new ReconnectTask());
		}
		return 1;
	}

	@Override
	public String doc() {
		return "invalidate current connection and reset it";
	}

	@Override
	public String getCommandString() {
		return "invreset";
	}

	@Override
	public Class[] getArgumentTypes() {
		return null;
	}
}
