/*
 * Reveals the diagnostic bundle file in the platform's file manager when Show File is pressed,
 * choosing the command by OS type.
 */
package drarania;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import drarania.util.Environment;
import drarania.util.ProcessUtility;

/**
 * Show a file with the OS.
 */
final class ShowFileListener extends SelectionAdapter {

	private DiagnosticDialog dia = null;

	
	ShowFileListener(DiagnosticDialog dia) {
		this.dia = dia; 
	}
	
	public final void widgetSelected(SelectionEvent e) {
		String cmdOSX[] = null;
		File f = dia.bundleFile;

		DiagnosticDialog.logger.log("Show file: " + f.getAbsolutePath());
		String cmdWindows[] = null;

		// Only Mac OS X and Windows get a command; any other OS type leaves both arrays null, and
		// nothing is started.
		switch (Environment.getOsType()) {
		case 2: // Mac OS X
			cmdOSX = new String[3];
			cmdOSX[0] = "open";
			cmdOSX[1] = "-R";
			cmdOSX[2] = f.getAbsolutePath();

			break;
		case 0: // Windows
			cmdWindows = new String[2];
			cmdWindows[0] = "explorer";
			// Quotes keep paths with spaces intact; explorer /select,"path" opens the folder with
			// the file highlighted, much as open -R does on Mac.
			String fileStr = "\"" + f.getAbsolutePath() + "\"";
			cmdWindows[1] = "/select," + fileStr;

			break;
		}

		if (cmdWindows != null)
			try {
				ProcessUtility.startProcess(cmdWindows, null);
			} catch (IOException x) {
				DiagnosticDialog.logger.logError("Could not show file.", x);
			}

		if (cmdOSX != null)
			try {
				ProcessUtility.startProcess(cmdOSX, null);
			} catch (IOException x) {
				DiagnosticDialog.logger.logError("Could not show file.", x);
			}

	}

}
