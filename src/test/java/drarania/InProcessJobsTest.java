/*
 * Runs program jobs by calling their classes directly in the test JVM. Two static blocks run in
 * order: the first creates the app data folder and opens events.log through EventLogger, then
 * config is taken from Drarania.getConfig(), and the second sets Drarania.logger. The tests share
 * that configuration, the event log, Drarania's tray controller field and JVM-wide properties such
 * as user.home and the HTTP proxy settings, so tests that change them set them back. Private
 * members are reached by reflection, SWT widgets are set and clicked without running an event
 * loop, and local HttpServer instances answer or record the requests the code makes.
 */
package drarania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import drarania.config.ConfigurationManager;
import drarania.config.ConfigurationPatcher;
import drarania.config.FilterTab;
import drarania.config.ProxyAuth;
import drarania.config.SettingsDialog;
import drarania.config.autolaunch.AutoLaunchManager;
import drarania.connection.errorhandling.ErrorHandlerImpl;
import drarania.diagnostics.DiagnosticBundler;
import drarania.events.EventDispatcher;
import drarania.events.EventListener;
import drarania.session.filtering.FilterException;
import drarania.session.filtering.FilterManagementImpl;
import drarania.util.ClientIDManager;
import drarania.util.Environment;
import drarania.util.ProcessException;
import drarania.util.ProcessUtility;
import drarania.util.events.EventLogger;
import drarania.util.events.StateChangedEvent;
import drarania.util.install.AutoLaunchInstallUtil;
import drarania.util.install.InstallUtil;

/**
 * Jobs whose work is done by classes that the test calls in its own JVM: dialogs on an SWT
 * display under Xvfb, the installer, the patcher, the diagnostics bundle, analytics and the
 * developer entry points.
 */
class InProcessJobsTest {
	static {
		// as on any run after the first: the app data folder exists when the logs open
		new File(Environment.getAppDataPath()).mkdirs();
		// Opening the log before any test lets events() read what EventLogger writes; an
		// IOException becomes an IllegalStateException, so class initialisation fails and no test
		// runs.
		try {
			EventLogger.getInstance().open(new File(Environment.getAppDataPath(), "events.log").getPath());
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * One configuration object for every test; settings a test changes are put back in finally
	 * blocks or at the end of the test.
	 */
	static final ConfigurationManager config = Drarania.getConfig();

	static {
		// main() sets the program's logger first
		Drarania.logger = drarania.util.Logger.getInstance();
	}

	/**
	 * Looks the field up only on the object's own class, not its superclasses; used to reach
	 * dialog widgets and the patcher's parsed options.
	 */
	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/**
	 * Reads drarania.conf from disk, so assertions check what save wrote rather than the in-memory
	 * configuration.
	 */
	static Properties savedConfig() throws Exception {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(new File(Environment.getAppDataPath(), "drarania.conf"));
		p.load(in);
		in.close();
		return p;
	}

	static String events() {
		return ProgramHarness.read(new File(Environment.getAppDataPath(), "events.log"));
	}

	/**
	 * notifyListeners runs the button's Selection listeners at once on this thread with null event
	 * data, as a user click would.
	 */
	static void click(Object dialog, String button) throws Exception {
		Button b = (Button) field(dialog, button);
		b.notifyListeners(SWT.Selection, null);
	}

	/**
	 * setSelection only changes the widget's state and fires no listeners, so the dialog sees the
	 * value when a later click runs its handler.
	 */
	static void select(Object dialog, String button, boolean on) throws Exception {
		((Button) field(dialog, button)).setSelection(on);
	}

	/**
	 * The array is cast to Object so reflection passes it as the single String[] argument instead
	 * of spreading it as varargs.
	 */
	static void parseArgs(String... argv) throws Exception {
		Method parse = Drarania.class.getDeclaredMethod("parseArgs", String[].class);
		parse.setAccessible(true);
		parse.invoke(null, (Object) argv);
	}

	@Test
	void job01DontCreateHomeTakesNoValue() throws Exception {
		// If --dont-create-home consumed the next word, -N would never set the no-updates flag.
		parseArgs("--dont-create-home", "-N");
		assertTrue(Drarania.isNoUpdates(), "the option after --dont-create-home was taken as its value");
	}

	@Test
	void job01ShortConnectOnLaunchOption() throws Exception {
		// Auto-connect is switched off first so only -A can make shouldConnectOnLaunch true;
		// finally sets it back to true.
		config.setAutoConnect(false);
		try {
			parseArgs("-A");
			assertTrue(Drarania.shouldConnectOnLaunch());
		} finally {
			config.setAutoConnect(true);
		}
	}

	@Test
	void job03ListenersAreNotifiedAfterOneFailed() throws Exception {
		// The failing listener's exception must reach the caller; after it is removed, a
		// notification from another thread has ten seconds to finish, and a thread still alive
		// then means the dispatcher was left blocked.
		EventDispatcher dispatcher = new EventDispatcher();
		EventListener failing = new EventListener() {
			public void onEvent(Object arg) {
				throw new IllegalStateException("listener failed");
			}
		};
		dispatcher.addListener(failing);
		assertThrows(IllegalStateException.class, () -> dispatcher.notifyListeners("connected"));
		dispatcher.removeListener(failing);
		Thread other = new Thread(() -> dispatcher.notifyListeners("connected"));
		// Daemon, so a blocked notifier cannot keep the JVM from exiting.
		other.setDaemon(true);
		other.start();
		other.join(10000);
		assertFalse(other.isAlive(), "a notification on another thread blocks");
	}

	@Test
	void job13ThreadsCommandWhileThreadsEnd() throws Exception {
		// the program starts and ends short-lived threads (probes, pumps) at any time
		Thread starter = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted())
				new Thread(() -> {
					try {
						Thread.sleep(2);
					} catch (InterruptedException e) {
					}
				}).start();
		});
		// The starter keeps creating threads that sleep 2 ms and end, so threads come and go while
		// each of the 20 dumps runs; every dump must still return 1.
		starter.start();
		try {
			for (int i = 0; i < 20; i++)
				assertEquals(1, new ThreadDumpCommand().execute(new ByteArrayOutputStream(), null));
		} finally {
			// Interrupt ends the starter's loop and join waits for it, so it creates no threads
			// after the test.
			starter.interrupt();
			starter.join();
		}
	}

	@Test
	void job07SettingsOkSavesCancelDoesNot() throws Exception {
		new File(Environment.getAppDataPath()).mkdirs();
		Display display = Display.getDefault();
		// the filters tab asks the tray controller for the tier; main() makes it with the window
		Field tray = Drarania.class.getDeclaredField("trayMenuInstance");
		tray.setAccessible(true);
		// The controller is created only when the field is empty, on a new shell with null for its
		// other seven arguments, so later tests reuse the same one.
		if (tray.get(null) == null)
			tray.set(null, new ConnectionController(new Shell(display), null, null, null, null, null, null, null));
		SettingsDialog dialog = SettingsDialog.getInstance(display);
		dialog.open();
		select(dialog, "useTcp", true);
		select(dialog, "warnOnExit", false);
		// Each radio pair is set both ways because setSelection on one button does not clear its
		// sibling.
		select(dialog, "proxyNone", false);
		select(dialog, "proxyCustom", true);
		((Text) field(dialog, "proxyAddress")).setText("proxy.example");
		((Text) field(dialog, "proxyPort")).setText("3128");
		select(dialog, "authNone", false);
		select(dialog, "authFile", true);
		((Text) field(dialog, "proxyUser")).setText("bob");
		((Text) field(dialog, "proxyPassword")).setText("pw1");
		// OK must dispose the shell and save the choices to drarania.conf; the proxy password is
		// read back through ProxyAuth rather than from drarania.conf.
		click(dialog, "okButton");
		assertTrue(dialog.getShell().isDisposed());
		Properties saved = savedConfig();
		assertEquals("true", saved.getProperty("sys.usetcp"));
		assertEquals("false", saved.getProperty("ui.warnOnExit"));
		assertEquals("custom", saved.getProperty("sys.proxy"));
		assertEquals("3128", saved.getProperty("sys.proxy.port"));
		assertEquals("pw1", ProxyAuth.load().password);

		// A new dialog must show the saved values; Cancel after unticking useTcp must leave the
		// configuration as saved and log SETTINGS-CLOSED.
		dialog = SettingsDialog.getInstance(display);
		assertTrue(((Button) field(dialog, "useTcp")).getSelection(), "dialog shows the saved value");
		assertEquals("bob", ((Text) field(dialog, "proxyUser")).getText());
		select(dialog, "useTcp", false);
		click(dialog, "cancelButton");
		assertTrue(config.isUseTcp());
		assertTrue(events().contains("SETTINGS-CLOSED"));
		// Puts back no proxy, no proxy auth, UDP and warn-on-exit, saves them and removes the
		// stored proxy credentials, so later tests start from those defaults.
		config.setProxy("none");
		config.setProxyAuth("none");
		config.setUseTcp(false);
		config.setWarnOnExit(true);
		config.save();
		ProxyAuth.delete();
	}

	@Test
	void job07FilterServiceErrorStatusFails() throws Exception {
		// Port 0 takes a free port; every request is answered with status 500 and no body (length
		// -1).
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		server.start();
		// the filter service's host is reached through the HTTP proxy, as in the runs
		System.setProperty("http.proxyHost", "127.0.0.1");
		// With the JVM's HTTP proxy properties pointing here, the filter service's HTTP requests
		// reach this server whatever their host.
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// Both the default-filter request and reconfigure must turn the 500 into a
		// FilterException.
		try {
			assertThrows(FilterException.class, () -> FilterManagementImpl.create().applyDefaultFilter());
			assertThrows(FilterException.class, () -> FilterManagementImpl.create().reconfigure());
		} finally {
			// Cleared so later HTTP requests in this JVM no longer go through the closed server.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
	}

	@Test
	void job07FilterListenerSeesTheChosenFilter() throws Exception {
		Display display = Display.getDefault();
		Field tray = Drarania.class.getDeclaredField("trayMenuInstance");
		tray.setAccessible(true);
		if (tray.get(null) == null)
			tray.set(null, new ConnectionController(new Shell(display), null, null, null, null, null, null, null));
		ConnectionController controller = (ConnectionController) tray.get(null);
		// The shared controller's tier is kept here so finally can put it back for later tests.
		AccountState tier = controller.accountType;
		controller.accountType = AccountState.PREMIUM; // premium users choose between the two
		// The callback records config.isVpnOnly() each time the tab reports a change; poll waits
		// up to 30 seconds, allowing for a callback made on another thread.
		java.util.concurrent.BlockingQueue<Boolean> seen = new java.util.concurrent.LinkedBlockingQueue<>();
		try {
			FilterTab tab = new FilterTab(new TabFolder(new Shell(display), SWT.NONE), () -> seen.add(config.isVpnOnly()));
			click(tab, "vpnOnlyButton");
			assertEquals(true, seen.poll(30, java.util.concurrent.TimeUnit.SECONDS), "VPN only");
			click(tab, "vpnPlusButton");
			assertEquals(false, seen.poll(30, java.util.concurrent.TimeUnit.SECONDS), "VPN plus filters");
		} finally {
			controller.accountType = tier;
		}
	}

	@Test
	void job09AboutShowsVersion() throws Exception {
		AboutDialog about = new AboutDialog(new Shell(Display.getDefault()));
		Shell shell = about.getShell();
		List<String> texts = new ArrayList<String>();
		// Gathers every visible text in the about shell so the assertions can search one joined
		// string.
		collect(shell, texts);
		assertTrue(String.join("\n", texts).contains("Version " + Drarania.getVersion()), texts.toString());
		assertTrue(String.join("\n", texts).contains("Copyright"), "the COPYING tab");
		shell.dispose();
	}

	/**
	 * Depth-first walk adding the text of each Label, Text and Link, a composite's children in
	 * their order after the composite itself.
	 */
	static void collect(org.eclipse.swt.widgets.Control c, List<String> out) {
		if (c instanceof org.eclipse.swt.widgets.Label)
			out.add(((org.eclipse.swt.widgets.Label) c).getText());
		if (c instanceof Text)
			out.add(((Text) c).getText());
		if (c instanceof org.eclipse.swt.widgets.Link)
			out.add(((org.eclipse.swt.widgets.Link) c).getText());
		if (c instanceof org.eclipse.swt.widgets.Composite)
			for (org.eclipse.swt.widgets.Control child : ((org.eclipse.swt.widgets.Composite) c).getChildren())
				collect(child, out);
	}

	@Test
	void job10SupportItemOpensSupportPage() throws Exception {
		File opened = ProgramHarness.fakeBrowser(new File(System.getenv("HOME")));
		new SupportListener().widgetSelected(null);
		assertTrue(ProgramHarness.waitFor(20, () -> ProgramHarness.read(opened).startsWith("http://support.")),
				ProgramHarness.read(opened));
	}

	@Test
	void job12DiagnosticBundleHoldsConfigurationDump(@TempDir File dir) throws Exception {
		// The bundle zip must contain sysconfig.dump with a configuration dump header and
		// processes.txt; entry names go into failure messages.
		File zip = new DiagnosticBundler().createBundle(dir);
		List<String> names = new ArrayList<String>();
		String sysconfig = null;
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		for (ZipEntry e; (e = in.getNextEntry()) != null;) {
			names.add(e.getName());
			if (e.getName().equals("sysconfig.dump"))
				sysconfig = new String(in.readAllBytes());
		}
		in.close();
		assertNotNull(sysconfig, names.toString());
		assertTrue(sysconfig.contains("Configuration dump"));
		assertTrue(names.contains("processes.txt"), names.toString());
	}

	@Test
	void job15StateChangesReachAnalytics() throws Exception {
		List<String> bodies = new ArrayList<String>();
		// The handler may run on the server's own thread, so bodies are added under the list's
		// lock.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			synchronized (bodies) {
				bodies.add(new String(ex.getRequestBody().readAllBytes()));
			}
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		String before = config.getAnalyticsUrl();
		try {
			// Analytics points at the local server only while the three events are logged, then
			// the old URL is restored.
			config.setProperty("sys.analytics.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/a");
			EventLogger.getInstance().log(new StateChangedEvent("IN_PROGRESS", "ALIVE", "127.0.0.1", null, "udp"));
			EventLogger.getInstance().log(new StateChangedEvent("ALIVE", "RECOVERING", null, null, null));
			EventLogger.getInstance().log(new StateChangedEvent("ALIVE", "DISCONNECTED", null, null, null));
		} finally {
			config.setProperty("sys.analytics.url", before);
			server.stop(0);
		}
		String id = new ClientIDManager().getClientId().toString();
		// Expected: two posts, ENABLED with the client id for the change to ALIVE and DISABLED
		// without an id for the change to DISCONNECTED, while the change to RECOVERING appears
		// only in the event log.
		assertEquals(2, bodies.size(), bodies.toString());
		assertTrue(bodies.get(0).startsWith("event=ENABLED") && bodies.get(0).contains("id=" + id), bodies.get(0));
		assertTrue(bodies.get(1).startsWith("event=DISABLED") && !bodies.get(1).contains("id="), bodies.get(1));
		assertTrue(events().contains("newState=RECOVERING"));
	}

	@Test
	void job16AutoLaunchAskedOnceAndInstaller(@TempDir File dir) throws Exception {
		String home = System.getProperty("user.home");
		// user.home moves to the temporary folder so the autostart entry lands there; its path
		// follows XDG_CONFIG_HOME when that is set, else .config under the new home.
		System.setProperty("user.home", dir.getPath());
		try {
			String xdg = System.getenv("XDG_CONFIG_HOME");
			File entry = new File(xdg == null || xdg.isEmpty() ? dir + "/.config" : xdg, "autostart/drarania.desktop");
			int[] asked = { 0 };
			AutoLaunchManager m = AutoLaunchManager.create(dir, dir);
			// The callback counts each time the user would be asked and always agrees, since the
			// pre-incremented count is above zero; two starts must ask once.
			m.addCallback(() -> ++asked[0] > 0);
			m.start();
			m.start();
			assertEquals(1, asked[0], "asked on the first start only");
			assertTrue(m.isEnabled());
			assertTrue(new String(Files.readAllBytes(entry.toPath())).contains("drarania.Drarania"));
			// Disabling must delete the autostart entry, so the installer entries below are seen
			// to write it again.
			m.setEnabled(false);
			assertFalse(entry.exists());
			// the installer entry writes the autostart entry again
			InstallUtil.main(new String[] { "--directory", dir.getPath() });
			assertTrue(new String(Files.readAllBytes(entry.toPath())).contains("drarania.Drarania"));
			// the Windows installer's dashlane option reaches the launch command
			new AutoLaunchInstallUtil(new String[] { "--directory", dir.getPath(), "--dashlane", "d1" }).install();
			assertTrue(new String(Files.readAllBytes(entry.toPath())).contains("--dashlane=d1"));
		} finally {
			System.setProperty("user.home", home);
		}
	}

	/** The spawn files in the temp folder whose names end with the given part. */
	static List<File> spawnFiles(String part) {
		// Lists temp files starting with spwnd and ending with the part; comparing lists taken
		// before and after apply finds the files that call created.
		List<File> files = new ArrayList<>();
		for (File f : new File(Environment.getTempPath()).listFiles())
			if (f.getName().startsWith("spwnd") && f.getName().endsWith(part))
				files.add(f);
		return files;
	}

	/**
	 * An IOException yields an empty string, so the permission assertion fails instead of the
	 * helper throwing.
	 */
	static String permissions(File f) {
		try {
			return java.nio.file.attribute.PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath()));
		} catch (java.io.IOException e) {
			return "";
		}
	}

	@Test
	void job19PatcherParsesTemplate(@TempDir File dir) throws Exception {
		File template = new File(dir, "drarania.ovpn.template");
		// The template mixes a comment line, trailing # and ; comments, two remote lines and an
		// inline <ca> block; the remotes must join in order with a comma, comments must be
		// stripped, and a bare option maps to an empty string.
		Files.write(template.toPath(), ("# comment\nclient\nremote a.example 1194\nremote b.example 443 # second\n"
				+ "proto udp ; trailing\n<ca>\nCA-TEXT\nCA-MORE\n</ca>\n").getBytes());
		ConfigurationPatcher patcher = new ConfigurationPatcher(template.getPath());
		// Listing before apply separates the new ca.crt file from ones left by earlier runs.
		List<File> old = spawnFiles("ca.crt");
		patcher.apply();
		java.util.Map options = (java.util.Map) field(patcher, "options");
		assertEquals("", options.get("client"));
		assertEquals("a.example 1194,b.example 443", options.get("remote"));
		assertEquals("udp", options.get("proto"));
		assertFalse(options.containsKey("CA-TEXT"), "inline block is not parsed as options");
		List<File> made = spawnFiles("ca.crt");
		made.removeAll(old);
		// the block's lines keep their line breaks
		assertTrue(made.stream().anyMatch(f -> ProgramHarness.read(f).equals("CA-TEXT\nCA-MORE\n")), made.toString());
	}

	@Test
	void job19PrivateKeySpawnFileIsOwnerOnly(@TempDir File dir) throws Exception {
		File template = new File(dir, "drarania.ovpn.template");
		// The inline <key> block must land in a new host.key spawn file readable and writable only
		// by its owner (rw-------).
		Files.write(template.toPath(), "client\n<key>\nKEY-TEXT\n</key>\n".getBytes());
		List<File> old = spawnFiles("host.key");
		new ConfigurationPatcher(template.getPath()).apply();
		List<File> made = spawnFiles("host.key");
		made.removeAll(old);
		assertTrue(made.stream().anyMatch(f -> "rw-------".equals(permissions(f))), made.toString());
	}

	@Test
	void job20DeveloperEntryPoints() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflushing capture of System.out while three developer main methods print; the
		// original stream is restored in finally.
		System.setOut(new PrintStream(buffer, true));
		try {
			ErrorHandlerImpl.main(new String[0]);
			ClientIDManager.main(new String[0]);
			Environment.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = buffer.toString();
		assertTrue(text.contains("abc matches nothing!"), text);
		assertTrue(text.contains(new ClientIDManager().getClientId().toString()), text);
		assertTrue(text.contains("User desktop: "), text);
		// a command that outlasts its limit is killed and fails, in both forms
		assertThrows(ProcessException.class, () -> ProcessUtility.main(new String[0]));
		assertThrows(ProcessException.class, () -> ProcessUtility.runForOutputWithTimeout("sleep 5", null, 300));
	}
}
