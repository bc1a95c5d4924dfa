/*
 * Turns launch at login on or off by registering a java command line that restarts the program
 * with its current JVM and class path. When getOsType is 0 it uses the reg tool on the Run key;
 * when it is 2 it writes a LaunchAgent plist; any other value writes an XDG desktop file.
 * setEnabled, isEnabled and entryText all branch on those same values. start asks the registered
 * callbacks only on the first start, which is marked by a file in the data folder.
 */
package drarania.config.autolaunch;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import drarania.util.Environment;

/**
 * Launch at login: a Run key entry on Windows, a LaunchAgent on Mac OS X and an XDG autostart
 * entry elsewhere. It does not read the configuration, because the configuration manager asks
 * for this class while it is being built.
 */
public final class AutoLaunchManager {

	private static final String NAME = "drarania";
	private static final String RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run";

	private static AutoLaunchManager instance = null;

	/** The folder the program is started from. */
	private final File installDir;
	/** The app data folder, which holds the mark of the first start. */
	private final File dataDir;
	private final List<AutolaunchCallback> callbacks = new ArrayList<AutolaunchCallback>();
	private String dashlane = null;

	private AutoLaunchManager(File installDir, File dataDir) {
		// The path is made absolute and normalized, so "." started from /opt/app is stored as
		// /opt/app.
		this.installDir = installDir.getAbsoluteFile().toPath().normalize().toFile();
		this.dataDir = dataDir;
	}

	/**
	 * The manager for this program, started from the working directory.
	 */
	public static synchronized AutoLaunchManager getInstance() throws AutoLaunchException {
		if (instance == null)
			instance = create(new File("."), new File(Environment.getAppDataPath()));
		return instance;
	}

	public static AutoLaunchManager create(File installDir, File dataDir) throws AutoLaunchException {
		if (!installDir.isDirectory())
			throw new AutoLaunchException("No such folder: " + installDir);
		return new AutoLaunchManager(installDir, dataDir);
	}

	public final void addCallback(AutolaunchCallback callback) {
		callbacks.add(callback);
	}

	public final void setDashlane(String dashlane) {
		this.dashlane = dashlane;
	}

	/**
	 * On the first start the callbacks are asked, and a yes turns launch at login on.
	 */
	public final void start() throws AutoLaunchException {
		File asked = new File(dataDir, "autolaunch.asked");
		try {
			// createNewFile returns false once the mark exists, so the callbacks are asked at most
			// once per data folder. The mark is made before asking.
			if (!asked.createNewFile())
				return;
		} catch (IOException e) {
			throw new AutoLaunchException("Could not mark the first start", e);
		}
		boolean yes = false;
		for (AutolaunchCallback callback : callbacks)
			yes |= callback.askAutolaunch();
		if (yes)
			setEnabled(true);
	}

	/**
	 * Turns launch at login on, as the installer asks.
	 */
	public final void install() throws AutoLaunchException {
		setEnabled(true);
	}

	public final boolean isEnabled() throws AutoLaunchException {
		if (Environment.getOsType() == 0)
			return run("reg", "query", RUN_KEY, "/v", NAME) == 0;
		return entryFile().exists();
	}

	public final void setEnabled(boolean enabled) throws AutoLaunchException {
		if (Environment.getOsType() == 0) {
			if (enabled)
				run("reg", "add", RUN_KEY, "/v", NAME, "/t", "REG_SZ", "/d", quoted(command()), "/f");
			else if (isEnabled())
				run("reg", "delete", RUN_KEY, "/v", NAME, "/f");
			return;
		}
		File entry = entryFile();
		if (!enabled) {
			// Deleting a file that is not there does nothing, so disabling twice has no further
			// effect.
			entry.delete();
			return;
		}
		// The autostart or LaunchAgents folder may not exist yet.
		entry.getParentFile().mkdirs();
		try {
			Files.write(entry.toPath(), entryText().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new AutoLaunchException("Could not write " + entry, e);
		}
	}

	/**
	 * The command that starts the program as it runs now.
	 */
	private List<String> command() {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin" + File.separator + "java").getPath());
		cmd.add("--add-exports");
		cmd.add("java.base/sun.net.dns=ALL-UNNAMED");
		StringBuilder cp = new StringBuilder();
		// Each class path entry is made absolute against the current directory; for example,
		// lib/a.jar started from /opt/app becomes /opt/app/lib/a.jar.
		for (String part : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (cp.length() > 0)
				cp.append(File.pathSeparator);
			cp.append(new File(part).getAbsolutePath());
		}
		cmd.add("-cp");
		cmd.add(cp.toString());
		cmd.add("drarania.Drarania");
		// The dashlane value given to setDashlane is passed on as a command-line option.
		if (dashlane != null)
			cmd.add("--dashlane=" + dashlane);
		return cmd;
	}

	private static String quoted(List<String> cmd) {
		StringBuilder sb = new StringBuilder();
		for (String arg : cmd)
			sb.append(sb.length() > 0 ? " " : "").append('"').append(arg).append('"');
		return sb.toString();
	}

	private File entryFile() {
		String home = System.getProperty("user.home");
		if (Environment.getOsType() == 2)
			return new File(home, "Library/LaunchAgents/" + NAME + ".plist");
		String config = System.getenv("XDG_CONFIG_HOME");
		// An unset or empty XDG_CONFIG_HOME falls back to ~/.config, which gives
		// ~/.config/autostart/drarania.desktop.
		if (config == null || config.isEmpty())
			config = home + File.separator + ".config";
		return new File(config, "autostart" + File.separator + NAME + ".desktop");
	}

	private String entryText() {
		if (Environment.getOsType() != 2)
			return "[Desktop Entry]\nType=Application\nName=Drarania\nExec=" + quoted(command())
					+ "\nPath=" + installDir.getPath() + "\nTerminal=false\nX-GNOME-Autostart-enabled=true\n";
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" "
				+ "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">\n<dict>\n"
				+ "<key>Label</key><string>" + NAME + "</string>\n<key>ProgramArguments</key>\n<array>\n");
		// Each argument becomes its own string element, so the plist needs no quoting of
		// arguments.
		for (String arg : command())
			sb.append("<string>").append(xml(arg)).append("</string>\n");
		sb.append("</array>\n<key>WorkingDirectory</key><string>").append(xml(installDir.getPath()))
				.append("</string>\n<key>RunAtLoad</key><true/>\n</dict>\n</plist>\n");
		return sb.toString();
	}

	private static String xml(String s) {
		// The & is replaced first; replacing it later would turn the &lt; and &gt; just added into
		// &amp;lt; and &amp;gt;.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static int run(String... args) throws AutoLaunchException {
		try {
			Process p = new ProcessBuilder(Arrays.asList(args)).redirectErrorStream(true).start();
			// The merged output is drained so the child cannot stall on a full pipe before waitFor
			// returns its exit code.
			p.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
			return p.waitFor();
		} catch (IOException e) {
			throw new AutoLaunchException("Could not run " + args[0], e);
		} catch (InterruptedException e) {
			throw new AutoLaunchException("Interrupted running " + args[0], e);
		}
	}
}
