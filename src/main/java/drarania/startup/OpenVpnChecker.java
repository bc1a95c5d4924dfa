package drarania.startup;

import java.io.File;

import drarania.config.ConfigurationManager;
import drarania.util.Environment;

/**
 * Checks that an openvpn executable is in the configured OpenVPN folder or on the PATH.
 */
public class OpenVpnChecker extends StartupChecker {
	@Override
	public boolean check() {
		String name = Environment.getOsType() == 0 ? "openvpn.exe" : "openvpn";
		String dirs = System.getenv("PATH");
		String openVpnDir = ConfigurationManager.getInstance().getOpenVpnDir();
		if (openVpnDir != null) {
			dirs = openVpnDir + File.pathSeparator + dirs;
		}
		for (String dir : dirs.split(File.pathSeparator)) {
			if (new File(dir, name).canExecute()) {
				return true;
			}
		}
		failureMessage = "No " + name + " in " + dirs;
		return false;
	}
}
