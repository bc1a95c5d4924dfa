/*
 * Starts the application and keeps its shared objects in static fields. main() installs logging,
 * probes proxies and parses options. If the singleton lock is taken, it asks a running instance
 * over a local socket to show itself and exits when that instance answers. Otherwise it
 * initializes configuration and translations, shows any pending diagnostic dialog, builds the main
 * window and tray menu, starts the command and network services, and blocks in the SWT event loop
 * until the tray shell is disposed. initialize() is guarded by a flag and reads the option fields
 * that parseArgs sets, so the first call has to come after parsing.
 */
package drarania;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

import core.CoreService;
import drarania.config.ConfigurationManager;
import drarania.config.ConfigurationPatcher;
import drarania.config.autolaunch.AutoLaunchException;
import drarania.config.autolaunch.AutoLaunchManager;
import drarania.connection.ConnectionManager;
import drarania.startup.OpenVpnChecker;
import drarania.startup.StartupChecker;
import drarania.util.TickListener;
import drarania.util.Environment;
import drarania.util.ImageUtil;
import drarania.util.ListenerRegistry;
import drarania.util.Logger;
import drarania.util.NetworkInterfaces;
import drarania.util.ProcessFlags;
import drarania.util.SingletonLock;
import drarania.util.events.DumpFileEvent;
import drarania.util.events.EventLogger;
import drarania.util.events.LoggingListener;
import drarania.util.i18n.Localizer;
import drarania.util.proxy.ProxyIdentifier;

/**
 * Main class for the application, provides the main() method, which starts the
 * app.
 */
public class Drarania extends AppBase {

	// the application name has to be set before the display is created
	static {
		// This block comes before the display field, and static initializers run in textual order,
		// so the name is set before new Display() runs.
		Display.setAppName("drarania");
	}

	/**
	 * Null until main creates it; isMainWindowOpen, showMainWindow, bringToFront and getTrayMenu
	 * depend on it.
	 */
	private static MainWindow mainWindow = null;
	private static ConfigurationManager config;
	static ImageUtil uiContext;
	private static Localizer translations;

	/**
	 * Created when the class is initialized, so the thread that first touches Drarania becomes the
	 * SWT UI thread, and every widget call must happen on that thread.
	 */
	static final Display display = new Display();
	/**
	 * Never shown; it owns the tray pop-up menu, and runEventLoop keeps running until it is
	 * disposed.
	 */
	private static Shell trayShell;
	static private Menu trayMenu;
	static private boolean initialized = false;
	/**
	 * Null until initialize() runs; getSessions returns it without creating it.
	 */
	static private Hashtable sessions = null;
	static private String language = null;

	/*
	 * disallow updates
	 */
	static private boolean noUpdates = false;
	/**
	 * Boxed so that null can mean -A/--connect-on-launch was not given, which lets
	 * shouldConnectOnLaunch fall back to the configuration.
	 */
	static private Boolean connectOnLaunch = null;
	static private MenuDetectListener menuDetectListener = null;
	private static Shell mainShell;
	/**
	 * Set by --no-fluxing; initialize turns it into disabled updates in the configuration.
	 */
	static private boolean noFluxing = false;
	static private boolean noCreateHome = false;
	static private boolean dontOpenStartPage = false;
	/**
	 * Value of -F/--debug-fdom; initialize stores it as the last address, null when absent, and a
	 * non-null value loads the template patcher even under --no-fluxing.
	 */
	static private String debugFdom = null;
	static private String configFile = null;
	static private String openVpnHome = null;
	static TrayItem trayItem;
	static Logger logger = null;
	static EventLogger eventBus = null;
	private static ListenerRegistry listenerRegistry = null;
	static NetworkInterfaces statusManager = null;

	private static ConnectionManager connectionManager = null;
	/**
	 * Created once by getTrayMenu and reused on every later call.
	 */
	private static ConnectionController trayMenuInstance = null;

	private static MenuItem connectItem = null, vpnTestItem = null;

	private static CoreService coreService;

	/**
	 * Reads language, noFluxing and debugFdom, so it must run after parseArgs; because getConfig()
	 * also calls it, asking for the configuration earlier fixes these settings at their defaults.
	 * It builds the image and translation context, picks the OpenVPN folder and, in debug console
	 * mode, turns on verbose file logging.
	 */
	private static void initialize()
	{
		if (initialized)
			return;
		
		if (Environment.getOsType() == 1) // Linux
		{
			try {
				System.out.println("Cleanup previous OpenVPN instances");
				// exec starts the script relative to the working directory without waiting for it
				// to finish; a failure to start is only printed and startup goes on.
				Runtime.getRuntime().exec("sh ./cleanup");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The -L value replaces the system default; for example -L de yields new Locale("de").
		Locale locale = Locale.getDefault();
		if (language != null)
		{
			locale = new Locale(language);
		}

		uiContext = new ImageUtil(display, true);
		uiContext.setBasePath("ui");
		translations = Localizer.create(locale);
		uiContext.setTranslator(translations);
		config = ConfigurationManager.getInstance();

		// On Mac OS X the folder always comes from the working directory, overriding any
		// configured value; started from /opt/app/bin it becomes /opt/app/bin/./../Resources,
		// which resolves to /opt/app/Resources.
		if (Environment.getOsType() == 2) // Mac OS X
			config.setOpenVpnDir(getWorkingDir()
					+ System.getProperty("file.separator")
					+ ".."
					+ System.getProperty("file.separator")
					+ "Resources");

		else if (config.getOpenVpnDir() == null)
		{
			if (config.isDebugConsole())
				logger.log("openvpn folder was not set explicitly."
						+ " Trying to guess for platform "
						+ Environment.getOsType());
			// The folder of a found binary becomes the OpenVPN folder, so /usr/sbin/openvpn gives
			// /usr/sbin; when nothing is found the folder stays unset.
			String v = ConfigurationManager.findOpenVpnBinary();
			if (v != null)
			{
				config.setOpenVpnDir(new File(v).getParent());
				if (config.isDebugConsole())
					logger.log("It seems, that openvpn executable resides here: "
							+ config.getOpenVpnDir());
			}
		}

		sessions = new Hashtable();

		config.setUpdatesEnabled(!noFluxing);
		
		config.setLastAddress(debugFdom); //Will set to null if no debugFdom switch was set on command line.

		// The patcher is set only when the template file exists in the app data folder; otherwise
		// nothing is set here.
		if (!noFluxing || debugFdom != null)
		{
			File testTemplate = new File(Environment.getAppDataPath()
					+ System.getProperty("file.separator")
					+ "drarania.ovpn.template");
			if (testTemplate.exists())
				config.setPatcher(new ConfigurationPatcher(Environment
						.getAppDataPath()
						+ System.getProperty("file.separator")
						+ "drarania.ovpn.template"));
		}
		
		if (config.isDebugConsole()) {
			logger.setVerbose(true);
			logger.setFileLogging(true);
			logger.log("Debug mode on");
		}
		
		// Set only at the end, so an exception part way through leaves the flag false and a later
		// call starts over.
		initialized = true;

	}

	public static synchronized Hashtable getSessions()
	{
		return sessions;
	}

	public static void setMainShell(Shell aMainShell)
	{
		mainShell = aMainShell;
	}

	/**
	 * In "hL:NUF:A" a colon marks a required argument. --no-fluxing, --dont-open-startpage,
	 * --dont-create-home and --fake-version have no short letter and report the numeric codes
	 * given here, which the switch matches directly; --openvpn-home and --primary-openvpn-conf
	 * report 'O' and 'C' the same way.
	 */
	private static void parseArgs(String argv[]) {
		LongOpt[] longopts = new LongOpt[10];
		longopts[0] = new LongOpt("language", LongOpt.REQUIRED_ARGUMENT, null,
				'L');
		longopts[1] = new LongOpt("no-updates", LongOpt.NO_ARGUMENT, null,
				'N');
		longopts[2] = new LongOpt("no-fluxing", LongOpt.NO_ARGUMENT,
				null, 0xFF);
		longopts[3] = new LongOpt("debug-fdom", LongOpt.REQUIRED_ARGUMENT,
				null, 'F');
		longopts[4] = new LongOpt("openvpn-home", LongOpt.REQUIRED_ARGUMENT,
				null, 'O');
		longopts[5] = new LongOpt("primary-openvpn-conf",
				LongOpt.REQUIRED_ARGUMENT, null, 'C');
		longopts[6] = new LongOpt("dont-open-startpage", LongOpt.NO_ARGUMENT,
				null, 0xFB);
		longopts[7] = new LongOpt("dont-create-home",
				LongOpt.NO_ARGUMENT, null, 0xFC);
		longopts[8] = new LongOpt("fake-version", LongOpt.REQUIRED_ARGUMENT,
				null, 0xFD);
		longopts[9] = new LongOpt("connect-on-launch", LongOpt.NO_ARGUMENT,
				null, 'A');
		Getopt g = new Getopt("drarania", argv, "hL:NUF:A", longopts);
		// Stops Getopt from printing its own messages; any code without a case below, such as '?'
		// for an unknown option, is passed over silently.
		g.setOpterr(false);
		int c;
		while ((c = g.getopt()) != -1)
		{
			switch (c)
			{
			case ':':
			{
				System.out.println("You need an argument for option "
						+ (char) g.getOptopt());

				break;
			}

			case 'L': // language
				language = g.getOptarg();
				break;
			case 0xFD: // fake version
				AppVersion.setVersionOverride(g.getOptarg());
				break;
			case 0xFF: // no VPNing
				noFluxing = true;
				break;
			case 0xFC: // don't create the home folder
				noCreateHome = true;
				break;
			case 0xFB: // don't open the start page
				dontOpenStartPage = true;
				break;
			case 'N': // updates disabled
				noUpdates = true;
				break;
			case 'F': // override DOM for debugging
				debugFdom = g.getOptarg();
				break;
			case 'O': // manual OpenVPN executable dir
				openVpnHome = g.getOptarg();
				break;
			case 'C': // manual OpenVPN config
				configFile = g.getOptarg();
				break;
			case 'A':
				// Autoboxed to Boolean.TRUE; no option sets it to false.
				connectOnLaunch = true;
				break;
			// Accepted but has no effect.
			case 'h':
				break;
			}
		}
	}

	/**
	 * Tells whether opening the start page was suppressed on the command line.
	 */
	public static boolean isStartPageSuppressed()
	{
		return dontOpenStartPage;
	}

	/**
	 * Returns the user's drarania home folder.
	 * 
	 * @return A string representation of the full absolute path denoting their
	 *         home dir.
	 */
	public static String getHomeDir()
	{
		return Environment.getAppDataPath();
	}

	/**
	 * Returns the drarania working directory, this can be different from their
	 * homeDir.
	 */
	public static String getWorkingDir()
	{
		// Relative to the process's current directory, so the result ends with a separator and a
		// dot, for example /opt/app/. when started from /opt/app.
		File homeDir = new File(".");
		return homeDir.getAbsolutePath();
	}

	public static Logger getLogger()
	{
		return logger;
	}

	public static ConnectionManager getConnectionManager()
	{
		return connectionManager;
	}

	public static ConnectionManager getConnection() { return getConnectionManager(); }

	/**
	 * Display.getCurrent() is non-null only on a thread that owns a display, so callers on the UI
	 * thread run r immediately, while other threads queue it with asyncExec and return before it
	 * runs.
	 */
	public static void runOnUiThread(Runnable r)
	{
		if (Display.getCurrent() != null)
			r.run();
		else
			Display.getDefault().asyncExec(r);
	}

	public static void main(String argv[])
	{

		// The default handler is process-wide, so it also covers threads started later, such as
		// the diagnostic and registration tasks.
		Thread.UncaughtExceptionHandler ueh = new UncaughtExceptionLogger();
		Thread.currentThread().setDefaultUncaughtExceptionHandler(ueh);

		// on Windows, take the home folder from USERPROFILE
		if (System.getProperty("os.name").contains("Windows"))
			System.setProperty("user.home", System.getenv("USERPROFILE"));

		logger = Logger.getInstance();
		logger.log("Drarania Client version " + AppVersion.getVersion());
		eventBus = EventLogger.getInstance();

		// Registered before startup posts any events, so events such as the diagnostic dump event
		// get logged.
		eventBus.addListener(new LoggingListener());

		System.out.println("pre-test system proxy, if any");

		// Each target URL is checked for a system proxy before options are parsed; the result is
		// only printed, and a malformed URL prints its stack trace while the loop moves on.
		for (int i = 0; i < AppBase.targetUrls.length; i++)
		{
			System.out.println("trying target URL " + AppBase.targetUrls[i]);
			try {
				if (ProxyIdentifier.usesProxy(AppBase.targetUrls[i])) {
					System.out.println("ProxyIdentifier: got proxy " + 
							ProxyIdentifier.getProxyHost() + ":" + 
							ProxyIdentifier.getProxyPort());
				} else {
					System.out.println("target URL " + AppBase.targetUrls[i] + ": either no proxy or target is blocked");
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}


		StartupChecker checker = new StartupChecker();
		// Runs before parseArgs, so command-line options are not yet set when it checks.
		checker.check();

		parseArgs(argv);

		// Set before the singleton lock, auto launch and initialize() run, so the
		// --dont-create-home flag is in place for all of them.
		ProcessFlags.setNoCreateHome(noCreateHome);

		// If another instance holds the lock, this one connects to loopback port 7600: after a ">"
		// token it sends "show", and once a token ending in "ok" arrives it sends "exit", closes
		// everything and exits with status 0. If the stream ends first or the connection fails,
		// startup carries on.
		if (!SingletonLock.tryAcquire())
		{
			try {
				Socket s = new Socket(InetAddress.getByAddress(new byte[] {
						127, 0, 0, 1 }), 7600);

				InputStream is = s.getInputStream();
				OutputStream os = s.getOutputStream();
				Scanner scanner = new Scanner(is);
				PrintWriter pw = new PrintWriter(os, true);
				// 0 until "show" has been sent, then 1; the Scanner splits on whitespace, so ">"
				// must arrive as a token of its own.
				int state = 0;
				while (scanner.hasNext())
				{
					String next = scanner.next();
					if ((state == 0) && (next.equals(">")))
					{
						pw.println("show");
						state = 1;
						continue;
					}

					if ((state != 0) && (next.endsWith("ok")))
					{
						pw.println("exit");
						pw.close();
						scanner.close();
						s.close();
						System.exit(0);
					}
				}
				s.close();
			}
			catch (UnknownHostException x) {
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Auto launch errors are logged and do not stop startup.
		try
		{
			AutoLaunchManager autoLaunch = AutoLaunchManager.getInstance();
			autoLaunch.addCallback(new AutolaunchPrompt());
			autoLaunch.start();
		}
		catch (AutoLaunchException x)
		{
			logger.log("Could not configure auto launch");
		}

		// Comes after parseArgs so the language and fluxing options take effect, and before the
		// diagnostic check, which reads config.
		initialize();

		// A dump in the app data folder is always deleted here; only when the configuration allows
		// it is an event logged and the diagnostic dialog opened first.
		File diag = new File(Environment.getAppDataPath(), "diagnostic.dump");
		if (diag.exists())
		{

			if (config.isShowDiagnosticDump())
			{
				eventBus.log(new DumpFileEvent(diag));
				new DiagnosticDialog().open();
				diag.delete();
			}
			else
			{
				diag.delete();
			}
		}

		// initialize has already run, so getConfig here does not reinitialize, and the logged old
		// value is the one initialize settled on.
		if (openVpnHome != null)
		{
			logger.log("Override sys.openVPNDir ("
					+ getConfig().getOpenVpnDir() + ") with new value: "
					+ openVpnHome);

			getConfig().setOpenVpnDirOverride(openVpnHome);
		}

		if (configFile != null)
		{
			logger.log("Override sys.configFile (" + getConfig().getConfigFile()
					+ ") with new value: " + configFile);
			getConfig().setConfigFileOverride(configFile);
		}

		// Echoes the arguments only in debug console mode; each one is followed by a space, so -L
		// de is logged as "-L de ".
		if ((getConfig().isDebugConsole()) && (argv.length != 0))
		{
			String args = "";
			for (int i = 0; i < argv.length; i++)
				args += argv[i] + " ";

			logger.log("Invoked with following arguments: " + args);
		}

		logger.log("Platform: " + System.getProperty("os.name") + " "
					+ System.getProperty("os.version") + " "
					+ System.getProperty("os.arch"));
		Drarania app = new Drarania();
		listenerRegistry = ListenerRegistry.getInstance();
		statusManager = NetworkInterfaces.create();
		
		connectionManager = ConnectionManager.getInstance();
		connectionManager.setSettings(getConfig());
		// The down script runs once before any connection; if the thread is interrupted, main
		// returns without building the window or starting the event loop.
		try
		{
			ConnectionManager.runDownScript();
		}
		catch (InterruptedException e)
		{
			logger.log("Interrupted executing down script on start. Will exit.");
			return;
		}

		statusManager.addListener(new NetworkStateListener());
		List listeners = new ArrayList();
		listeners.add(new StartupChecker());
		listeners.add(new OpenVpnChecker());

		mainWindow = new MainWindow(display, listeners);
		// Its disposal is what ends runEventLoop.
		trayShell = new Shell(display);

		Tray tray = display.getSystemTray();
		trayItem = new TrayItem(tray, SWT.NONE);
		trayMenu = new Menu(trayShell, SWT.POP_UP);
		connectItem = new MenuItem(trayMenu, SWT.PUSH);
		connectItem.setText(
				uiContext.getBundle().translate("connect"));

		connectItem.addSelectionListener(new ToggleConnectionListener());
		MenuItem show = new MenuItem(trayMenu, SWT.PUSH);
		show.setText(uiContext.getBundle().translate("showmainwindow"));
		show.addSelectionListener(new ShowMainWindowListener());

		// Developer items appear only when the configuration marks a developer.
		if(ConfigurationManager.getInstance().isDeveloper()) {

			new MenuItem(trayMenu, SWT.SEPARATOR);
			MenuItem developerMenu = new MenuItem(trayMenu, SWT.CASCADE);
			developerMenu.setText(uiContext.getBundle().translate("developer.menu"));
			Menu debugMenu = new Menu(trayMenu);
			developerMenu.setMenu(debugMenu);

			MenuItem sigUsr = new MenuItem(debugMenu, SWT.PUSH);
			sigUsr.setText(uiContext.getBundle().translate("send.sigusr1"));
			sigUsr.addSelectionListener(new SigUsr1Listener(app));

			MenuItem npe = new MenuItem(debugMenu, SWT.PUSH);
			npe.setText(uiContext.getBundle().translate("trigger.npe"));
			npe.addSelectionListener(new ThrowTestListener());

		}

		new MenuItem(trayMenu, SWT.SEPARATOR);
		MenuItem settings = new MenuItem(trayMenu, SWT.PUSH);
		settings.setText(
				uiContext.getBundle().translate("settings"));
		settings.addSelectionListener(new SettingsListener());

		vpnTestItem = new MenuItem(trayMenu, SWT.PUSH);
		vpnTestItem.setText(
				uiContext.getBundle().translate("vpntest"));
		vpnTestItem.addSelectionListener(new VpnTestListener());

		new MenuItem(trayMenu, SWT.SEPARATOR);
		MenuItem support = new MenuItem(trayMenu, SWT.PUSH);
		support.setText(
				uiContext.getBundle().translate("support"));

		support.addSelectionListener(new SupportListener() );
		MenuItem about = new MenuItem(trayMenu, SWT.PUSH);
		about.setText(
				uiContext.getBundle().translate("about"));
		about.addSelectionListener(new AboutListener());

		new MenuItem(trayMenu, SWT.SEPARATOR);
		MenuItem quit = new MenuItem(trayMenu, SWT.PUSH);
		quit.setText(
				uiContext.getBundle().translate("quit"));
		quit.addSelectionListener(new ExitSelectionListener(app));

		// Default selection on the tray icon toggles the window; the menu-detect listener shows
		// trayMenu when the platform asks for a context menu.
		trayItem.addListener(SWT.DefaultSelection, new WindowToggleListener(app));
		menuDetectListener = new ContextMenuListener(app, trayMenu);

		trayItem.addMenuDetectListener(menuDetectListener);
		trayItem.addSelectionListener(new NotifySelectionListener(app));

		// Creates the ConnectionController eagerly; it captures mainWindow, trayItem, connectItem
		// and vpnTestItem, which all exist only from this point.
		getTrayMenu();

		bringToFront();
		RegistrationTask rt = new RegistrationTask();
		rt.start();

		// hook the application menu on Mac OS X
		if (Environment.getOsType() == 2) {
			CocoaUIEnhancer enhancer = new CocoaUIEnhancer("drarania");
			logger.log("CocoaUIEnhancer initialized");
			enhancer.hookApplicationMenu(display, new QuitListener(),
					new AppMenuAboutListener(), new PreferencesListener());
		}

		// Command listeners are added before start(), the network monitor starts after it, and
		// runEventLoop then blocks this thread until the tray shell is disposed.
		coreService = CoreService.getInstance();
		coreService.addListener(new ThreadDumpCommand());
		coreService.addListener(new ShowWindowCommand());
		coreService.addListener(new ShutdownCommand());
		coreService.addListener(new ResetConnectionCommand());
		coreService.addListener(new NotifyCommand());
		coreService.addListener(new VersionCommand());

		coreService.start();
		statusManager.start();
		runEventLoop();

		// Runs only once the event loop has returned, releasing images and clearing app listeners.
		uiContext.dispose();
		listenerRegistry.clear();
		
		

	}

	public static ConnectionController getTrayMenu()
	{
		if (trayMenuInstance == null)
			trayMenuInstance = new ConnectionController(mainWindow.getShell(),
					mainWindow.getStatusLabel(), mainWindow.getToggleButton(),
					trayItem, connectItem, vpnTestItem,
					mainWindow.getConnectListener(),
					mainWindow.getDisconnectListener());
		return trayMenuInstance;
	}

	public static Shell getMainShell()
	{
		return mainShell;
	}

	public static boolean shouldConnectOnLaunch()
	{
		// -A on the command line wins; otherwise the configured auto-connect setting decides.
		if (connectOnLaunch != null)
			return connectOnLaunch;
		return ConfigurationManager.getInstance().isAutoConnect();
	}

	public static final String getVersion()
	{
		return AppVersion.getVersion();
	}

	/**
	 * readAndDispatch handles one pending event and returns false when the queue is empty, and
	 * then sleep waits for the next one. An SWTException ends the loop; afterwards the display is
	 * disposed if still alive, and a failure there is only logged.
	 */
	private static void runEventLoop()
	{
		while (!trayShell.isDisposed())
		{
			try
			{
				if (!display.readAndDispatch()) display.sleep();
			} catch (SWTException ex) {
				logger.logError(
						"Exception dispatching tray messages, likely shutting down.",
						ex);
				break;
			}
		}

		if (!display.isDisposed())
		{
			try {
				display.dispose();
			} catch (SWTException ex) {
				logger.logError(
						"Exception disposing of display, likely shutting down.",
						ex);
			}
		}
	}

	public static TrayItem getTrayItem()
	{
		return trayItem;
	}

	
	public static ImageUtil getUiContext()
	{
		return uiContext;
	}

	public static ImageUtil getResources() { return getUiContext(); }

	/**
	 * Synchronized on the class; does nothing before the main window exists, otherwise calls
	 * abortConnection on the ConnectionManager singleton.
	 */
	public static synchronized void disconnect()
	{
		if (!isMainWindowOpen())
		{
			return;
		}
		ConnectionManager.getInstance().abortConnection();
	}

	public static final int getPlatform()
	{
		return Environment.getOsType();
	}

	/**
	 * True as soon as the window object exists, whether or not it is visible.
	 */
	static boolean isMainWindowOpen()
	{
		if (mainWindow != null)
			return true;
		return false;
	}

	public static MainWindow getMainWindow()
	{
		return mainWindow;
	}

	/**
	 * @return the config
	 */
	public static ConfigurationManager getConfig()
	{
		// Also initializes on first use, so a caller that comes before main's own initialize()
		// gets a configuration built from the options parsed so far.
		initialize();
		return config;
	}

	/**
	 * Requires mainWindow to exist; after making the window visible it restores, activates and
	 * focuses the shell.
	 */
	public static void showMainWindow()
	{
		MainWindow m = mainWindow;
		m.showWindow(true);
		m.shell.setMinimized(false);
		m.shell.forceActive();
		m.shell.forceFocus();
	}

	public static void bringToFront()
	{
		showMainWindow();
		mainWindow.shell.setMinimized(false);
		mainWindow.shell.forceActive();
	}

	public static Thread.UncaughtExceptionHandler getUncaughtHandler()
	{
		return Thread.getDefaultUncaughtExceptionHandler();
	}

	public static void addAppListener(TickListener listener)
	{
		listenerRegistry.add(listener);
	}

	public static void removeAppListener(TickListener listener)
	{
		listenerRegistry.remove(listener);
	}

	public static NetworkInterfaces getStatusManager()
	{
		return statusManager;
	}

	public static boolean isNoUpdates()
	{
		return noUpdates;
	}

	static void notifyUpdateAvailable()
	{
		MainWindow.showPopup("Update Available", "Please restart Drarania to continue with install.", 5);
	}

	static void showMenuAtCursor(Drarania app, Display d, Menu menu)
	{
		// Cursor coordinates are display-relative, the same system menu.setLocation expects.
		Point p = d.getCursorLocation();
		menu.setLocation(p.x, p.y);
		menu.setVisible(true);
	}

}
