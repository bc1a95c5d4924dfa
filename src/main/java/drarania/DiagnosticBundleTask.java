/*
 * Writes a diagnostic bundle to the user's desktop, stores the file in the owning dialog and marks
 * it created, then schedules the dialog to reopen whether or not bundling failed.
 */
package drarania;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import drarania.diagnostics.DiagnosticBundler;
import drarania.util.Environment;

final class DiagnosticBundleTask implements Runnable {
	
	/** dialog that receives the created bundle */
	private DiagnosticDialog owner;
	
	DiagnosticBundleTask(DiagnosticDialog d) {
		owner = d;
	}
	@Override
	public final void run() {
		DiagnosticDialog.logger.info("Creating diagnostic bundle");
		
		DiagnosticBundler dBundler = new DiagnosticBundler();
		try {
			owner.bundleFile = dBundler.createBundle(new File(Environment.getDesktopPath()));
			// This is reached only if createBundle returns without throwing, so a failure leaves
			// both bundleFile and the created mark unset.
			DiagnosticDialog.markBundleCreated(owner, true);
		}
		catch (FileNotFoundException e1) {
			DiagnosticDialog.logger.error("Could not create diagnostic bundle",e1);
		}
		catch (IOException e2) {
			DiagnosticDialog.logger.error("Could not create diagnostic bundle",e2);
		}
		DiagnosticDialog.scheduleReopen(owner);
	}
}
