package drarania.startup;

import java.io.File;

import drarania.util.Environment;
import drarania.util.ProcessFlags;

/**
 * A start-up sanity check. This one makes sure the app data folder exists, creating it unless
 * ProcessFlags says not to.
 */
public class StartupChecker {
	protected String failureMessage = null;

	public boolean check() {
		File home = new File(Environment.getAppDataPath());
		if (!home.isDirectory() && !ProcessFlags.isNoCreateHome()) {
			home.mkdirs();
		}
		if (home.isDirectory()) {
			return true;
		}
		failureMessage = "App data folder " + home.getAbsolutePath() + " does not exist";
		return false;
	}

	public final String getFailureMessage() {
		return failureMessage;
	}

	/**
	 * Whether the checks after this one should run.
	 */
	public boolean shouldContinue() {
		return true;
	}
}
