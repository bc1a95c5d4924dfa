/*
 * A core Command named notify that ignores its stream and arguments and queues a NotifyTask, so
 * the update notice is raised through Drarania.runOnUiThread.
 */
package drarania;

import java.io.OutputStream;

import core.Command;

/**
 * Notify the user that a new version is available.
 *
 */
final class NotifyCommand implements Command {

	@Override
	public int execute(final OutputStream stream, final Object[] args) {
		Drarania.logger.info("Requesting tray notification.");
		Drarania.runOnUiThread(new NotifyTask());
		return 1;
	}

	@Override
	public String doc() {
		return "Notify the user that an update is available";
	}

	@Override
	public String getCommandString() {
		return "notify";
	}

	@Override
	public Class[] getArgumentTypes() {
		// Null is returned because the command takes no arguments.
		return null;
	}
}
