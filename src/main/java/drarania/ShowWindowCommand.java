package drarania;

import java.io.OutputStream;

import core.Command;

/**
 * This command causes the application main window to stand up, if it has hidden
 * in the system tray.
 */
final class ShowWindowCommand implements Command {
	
	@Override
	public final int execute(OutputStream os, Object[] arguments) {
		// The window is shown by a task handed to the UI thread, not by a direct call. Arguments
		// are ignored and the result is always 1.
		Drarania.runOnUiThread(new ShowMainWindowTask());
		return 1;
	}

	public String doc() {
		return "show drarania main window if hidden - no arguments required";
	}

	public String getCommandString() {
		return "show";
	}

	public Class[] getArgumentTypes() {
		return null;
	}
}
