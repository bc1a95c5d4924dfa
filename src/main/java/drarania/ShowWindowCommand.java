package drarania;

import java.io.OutputStream;

import core.BaseVersion;

/**
 * This command causes the application main window to stand up, if it has hidden
 * in the system tray.
 */
final class ShowWindowCommand implements BaseVersion {
	
	@Override
	public final int execute(OutputStream os, Object[] arguments) {
		// The window is shown by a task handed to the UI thread, not by a direct call. Arguments
		// are ignored and the result is always 1.
		Drarania.runOnUiThread(new ShowMainWindowTask());
		return 1;
	}

	public String getDescription() {
		return "show drarania main window if hidden - no arguments required";
	}

	public String getName() {
		return "show";
	}

	public Class[] getArgumentTypes() {
		return null;
	}
}
