/*
 * Builds a modal settings dialog whose controls start from the ConfigurationManager's values; on
 * OK it writes every control back and saves the configuration. Every check box and radio button
 * reports to the one handleEvent. That handler saves and closes on OK, closes on Cancel, and
 * otherwise only refreshes which proxy fields are enabled. Only one dialog lives at a time:
 * getInstance reuses the open one and builds a new one once its shell is disposed, and disposal
 * logs a SettingsClosedEvent.
 */
package drarania.config;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import drarania.Drarania;
import drarania.config.autolaunch.AutoLaunchException;
import drarania.util.Logger;
import drarania.util.events.EventLogger;
import drarania.util.events.SettingsClosedEvent;
import drarania.util.i18n.TranslationBundle;

/**
 * The settings dialog: one tab per group of settings. OK saves the configuration, Cancel leaves
 * it as it was.
 */
public final class SettingsDialog implements Listener, FilterChangeListener {

	private static final Logger log = Logger.getInstance();

	/** The dialog that is open, so a second request brings it forward instead of a copy. */
	private static SettingsDialog instance = null;

	private final ConfigurationManager config = ConfigurationManager.getInstance();
	private final TranslationBundle strings = Drarania.getUiContext().getBundle();
	private final Shell shell;

	private Button warnOnExit, trayNotification, startOpen, autoConnect, autoLaunch, openBrowser;
	private Button useTcp, disableDhcp;
	private Button proxyNone, proxyAuto, proxyCustom, authNone, authFile;
	private Text proxyAddress, proxyPort, proxyUser, proxyPassword;
	private Button updatesAuto, updatesDisabled;
	private Button okButton, cancelButton;

	/**
	 * A disposed shell means the earlier dialog was closed, so a fresh one is built from the
	 * current configuration values. Otherwise the same dialog, possibly still open, is returned.
	 */
	public static SettingsDialog getInstance(Display display) {
		if (instance == null || instance.shell.isDisposed())
			instance = new SettingsDialog(display);
		return instance;
	}

	public static SettingsDialog create(Display display) { return getInstance(display); }

	private SettingsDialog(Display display) {
		// APPLICATION_MODAL blocks input to the application's other windows while the dialog is
		// open.
		shell = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(strings.getString("dialog.settings.title"));
		shell.setImage(Drarania.getUiContext().getImage("main16x16"));
		shell.setLayout(new GridLayout(2, false));
		shell.addListener(SWT.Dispose, this);

		TabFolder folder = new TabFolder(shell, SWT.NONE);
		GridData folderData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The tab folder spans both columns so that OK and Cancel share the row below it.
		folderData.horizontalSpan = 2;
		folder.setLayoutData(folderData);

		Composite general = tab(folder, "dialog.settings.tab.general");
		warnOnExit = check(general, "dialog.settings.warnonexit", config.isWarnOnExit());
		trayNotification = check(general, "dialog.settings.traynotification", config.isTrayNotificationShown());
		startOpen = check(general, "dialog.settings.startopen", config.isStartOpen());
		autoConnect = check(general, "dialog.settings.autoconnect", config.isAutoConnect());
		boolean launching = false;
		try {
			launching = config.isAutoLaunch();
		} catch (AutoLaunchException e) {
			// If the setting cannot be read, the box starts unchecked.
			log.error("Could not read the auto launch setting", e);
		}
		autoLaunch = check(general, "dialog.settings.autolaunch", launching);
		// When launch at login is unavailable the box is disabled, and save then skips it.
		autoLaunch.setEnabled(config.isAutoLaunchAvailable());
		openBrowser = check(general, "dialog.settings.openbrowser", config.isOpenBrowserOnConnect());

		Composite connection = tab(folder, "dialog.settings.tab.connection");
		useTcp = check(connection, "dialog.settings.usetcp", config.isUseTcp());
		disableDhcp = check(connection, "dialog.settings.disabledhcp", config.isDhcpDisabled());

		Composite proxy = tab(folder, "dialog.settings.tab.proxy");
		((GridLayout) proxy.getLayout()).numColumns = 2;
		String mode = config.getProxy();
		proxyNone = radio(proxy, "dialog.settings.proxy.none", mode.equals("none"));
		// Any mode other than none or custom, including an unknown value, selects the automatic
		// proxy.
		proxyAuto = radio(proxy, "dialog.settings.proxy.auto", !mode.equals("none") && !mode.equals("custom"));
		proxyCustom = radio(proxy, "dialog.settings.proxy.custom", mode.equals("custom"));
		proxyAddress = text(proxy, "dialog.settings.proxy.address", config.getProxyAddress(), SWT.NONE);
		proxyPort = text(proxy, "dialog.settings.proxy.port", config.getProxyPort(), SWT.NONE);
		// SWT groups radio buttons by parent, so putting the auth radios in their own composite
		// keeps them from clearing the none, auto and custom choice.
		Composite auth = new Composite(proxy, SWT.NONE);
		auth.setLayout(new GridLayout(2, false));
		auth.setLayoutData(span(2));
		boolean file = config.getProxyAuth().equals("file");
		authNone = radio(auth, "dialog.settings.proxy.auth.none", !file);
		authFile = radio(auth, "dialog.settings.proxy.auth.file", file);
		String user = null, password = null;
		if (file) {
			try {
				// Stored credentials are read only in file mode; if reading fails, the fields
				// start empty.
				ProxyAuth stored = ProxyAuth.load();
				user = stored.username;
				password = stored.password;
			} catch (Exception e) {
				log.error("Could not read the proxy credentials", e);
			}
		}
		proxyUser = text(proxy, "dialog.settings.proxy.username", user, SWT.NONE);
		proxyPassword = text(proxy, "dialog.settings.proxy.password", password, SWT.PASSWORD);

		Composite updates = tab(folder, "dialog.settings.tab.updates");
		boolean auto = config.getUpdatesMode().equals("auto");
		updatesAuto = radio(updates, "dialog.settings.updates.auto", auto);
		updatesDisabled = radio(updates, "dialog.settings.updates.disabled", !auto);

		new FilterTab(folder, this);

		okButton = new Button(shell, SWT.PUSH);
		okButton.setText(strings.getString("dialog.settings.ok"));
		okButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
		okButton.addListener(SWT.Selection, this);
		cancelButton = new Button(shell, SWT.PUSH);
		cancelButton.setText(strings.getString("dialog.settings.cancel"));
		cancelButton.addListener(SWT.Selection, this);
		shell.setDefaultButton(okButton);

		// Called once before packing so that the initial enabled state matches the loaded
		// selections.
		updateProxyFields();
		shell.pack();
		// Centres the dialog on the primary monitor. For example, bounds x=0 and width 1920 with a
		// shell 400 pixels wide give x = 0 + (1920 - 400) / 2 = 760.
		shell.setLocation(display.getPrimaryMonitor().getBounds().x
				+ (display.getPrimaryMonitor().getBounds().width - shell.getSize().x) / 2,
				display.getPrimaryMonitor().getBounds().y
				+ (display.getPrimaryMonitor().getBounds().height - shell.getSize().y) / 2);
	}

	private Composite tab(TabFolder folder, String key) {
		TabItem item = new TabItem(folder, SWT.NONE);
		item.setText(strings.getString(key));
		Composite c = new Composite(folder, SWT.NONE);
		// Each tab gets a one-column grid with 10-pixel margins; the proxy tab later raises the
		// column count.
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		c.setLayout(layout);
		item.setControl(c);
		return c;
	}

	private static GridData span(int columns) {
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.horizontalSpan = columns;
		return data;
	}

	private Button button(Composite parent, int style, String key, boolean selected) {
		Button b = new Button(parent, style);
		b.setText(strings.getString(key));
		b.setSelection(selected);
		// Every check box and radio reports to handleEvent, which for them only recomputes the
		// proxy fields.
		b.addListener(SWT.Selection, this);
		// Spanning the parent's column count puts every button on a row of its own.
		b.setLayoutData(span(((GridLayout) parent.getLayout()).numColumns));
		return b;
	}

	private Button check(Composite parent, String key, boolean selected) {
		return button(parent, SWT.CHECK, key, selected);
	}

	private Button radio(Composite parent, String key, boolean selected) {
		return button(parent, SWT.RADIO, key, selected);
	}

	private Text text(Composite parent, String key, String value, int style) {
		new Label(parent, SWT.NONE).setText(strings.getString(key));
		Text t = new Text(parent, SWT.BORDER | style);
		// A null value, as with credentials that were not loaded, becomes an empty field.
		t.setText(value == null ? "" : value);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 200;
		t.setLayoutData(data);
		return t;
	}

	/** Address and port only count for a custom proxy, the credentials only for file auth. */
	private void updateProxyFields() {
		boolean custom = proxyCustom.getSelection();
		proxyAddress.setEnabled(custom);
		proxyPort.setEnabled(custom);
		authNone.setEnabled(custom);
		authFile.setEnabled(custom);
		// User and password need both a custom proxy and file authentication. For example, custom
		// with auth none leaves them disabled.
		proxyUser.setEnabled(custom && authFile.getSelection());
		proxyPassword.setEnabled(custom && authFile.getSelection());
	}

	public final Shell getShell() {
		return shell;
	}

	public final void open() {
		shell.open();
		shell.forceActive();
	}

	public final void handleEvent(Event e) {
		if (e.type == SWT.Dispose) {
			// Dispose comes after OK, after Cancel or after closing the window frame, so each way
			// of closing logs the event once.
			EventLogger.getInstance().log(new SettingsClosedEvent());
		} else if (e.widget == okButton) {
			// Saving comes before close, because closing disposes the widgets that save reads.
			save();
			shell.close();
		} else if (e.widget == cancelButton) {
			shell.close();
		} else {
			updateProxyFields();
		}
	}

	public final void onFilterChanged() {
		log.info("Filter setting changed");
	}

	private void save() {
		config.setWarnOnExit(warnOnExit.getSelection());
		config.setTrayNotificationShown(trayNotification.getSelection());
		config.setStartOpen(startOpen.getSelection());
		config.setAutoConnect(autoConnect.getSelection());
		config.setOpenBrowserOnConnect(openBrowser.getSelection());
		// Launch at login is written only when it is available. A failure is logged and the
		// remaining settings are still written.
		if (config.isAutoLaunchAvailable()) {
			try {
				config.setAutoLaunch(autoLaunch.getSelection());
			} catch (AutoLaunchException e) {
				log.error("Could not change the auto launch setting", e);
			}
		}
		config.setUseTcp(useTcp.getSelection());
		config.setDhcpDisabled(disableDhcp.getSelection());
		// Custom wins over auto, and everything else is none.
		config.setProxy(proxyCustom.getSelection() ? "custom" : proxyAuto.getSelection() ? "auto" : "none");
		// Address and port are stored even when the proxy is not custom.
		config.setProxyAddress(proxyAddress.getText());
		config.setProxyPort(proxyPort.getText());
		config.setProxyAuth(authFile.getSelection() ? "file" : "none");
		// The auth selection alone decides whether credentials are stored or deleted, whatever the
		// proxy mode.
		if (authFile.getSelection()) {
			try {
				ProxyAuth.save(proxyUser.getText(), proxyPassword.getText());
			} catch (Exception e) {
				log.error("Could not store the proxy credentials", e);
			}
		} else {
			ProxyAuth.delete();
		}
		config.setUpdatesMode(updatesAuto.getSelection() ? "auto" : "disabled");
		// Persisted once, after every setter has run.
		config.save();
	}
}
