package drarania;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

import drarania.config.ConfigurationManager;
import drarania.config.ExitDialog;
import drarania.config.SettingsDialog;
import drarania.connection.ConnectionManager;
import drarania.startup.StartupChecker;
import drarania.util.ImageUtil;
import drarania.util.Logger;
import drarania.util.events.ConnectionEvent;
import drarania.util.events.EventLogger;
import drarania.util.events.SettingsOpenedEvent;

/**
 * Main application window: a trimless shell cut to the shape of its background image. It holds the
 * connect toggle, the settings, hide and close buttons, and the status label.
 */
public final class MainWindow extends AppBase {
    static final Logger log = Logger.getInstance();
    static final EventLogger eventLog = EventLogger.getInstance();

    /**
     * Primary window shell.
     */
    Shell shell;

    /**
     * SWT display object.
     */
    Display display;

    /**
     * User-visible status display.
     */
    private Label statusLabel = null;

    /**
     * True if the window isn't displayed; false if displayed.
     */
    private boolean hidden;

    /**
     * Shared by all instances. It is cleared when settings or the about dialog open and when the
     * exit dialog is shown, and set again when the about dialog closes while tray notifications
     * are enabled.
     */
    private static boolean suppressDialog;
    /**
     * ConnectionFailureDialog sets this while its message box is open, and WindowShellListener
     * refuses to iconify while it is true.
     */
    boolean dialogOpen;            // flag indicating whether a MessageBox is open
    /**
     * Holds the connection failure box most recently opened.
     */
    static MessageBox messageBox;            // current message box

    /**
     * List of all configured sanity checks.
     */
    private List checkers = new ArrayList<>();

    /**
     * Listener to start the connection manager.
     */
    private org.eclipse.swt.widgets.Listener connectListener;

    /**
     * Listener to tear down the connection manager.
     */
    private org.eclipse.swt.widgets.Listener disconnectListener;

    /**
     * Connect/disconnect button.
     */
    private ImageButton toggleButton = null;

    /**
     * Account banner below the connect button.
     */
    private PremiumBannerCanvas banner = null;

    public final Label getStatusLabel() {
        return statusLabel;
    }

    public final org.eclipse.swt.widgets.Listener getConnectListener() {
        return connectListener;
    }

    public final org.eclipse.swt.widgets.Listener getDisconnectListener() {
        return disconnectListener;
    }

    public final ImageButton getToggleButton() {
        return toggleButton;
    }

    public final PremiumBannerCanvas getBanner() {
        return banner;
    }

    /**
     * Creates a new main window.
     *
     * @param display        SWT display object.
     * @param checkerConfigs List of configured sanity checks.
     */
    public MainWindow(Display display, List checkerConfigs) {
        this.display = display;
        this.checkers = checkerConfigs;
        // display and checkers must be assigned first, because createShell builds its widgets on
        // display and ends by running the checks in checkers.
        shell = createShell();
    }


    /**
     * banner is only assigned inside createShell, so this depends on the constructor having
     * finished.
     */
    public final void updatePanel(AccountState state) {
        banner.setAccountType(state);
    }

    /**
     * Builds the top-level window.
     *
     * @return Reference to the configured SWT Shell object.
     */
    private Shell createShell() {
        // Set up altered chrome
        Shell shell;
        // NO_TRIM removes the native title bar and border, so this class supplies its own close,
        // hide and drag behaviour.
        shell = new Shell(display, SWT.NO_TRIM | SWT.CLOSE | SWT.MIN);
        this.shell = shell;
        // PopupTooltip takes its display from the shell registered here.
        Drarania.setMainShell(shell);
        shell.setLayout(null);
        shell.setText("drarania");
        shell.setImage(Drarania.getUiContext().getImage("main16x16"));
        shell.setBackgroundMode(SWT.INHERIT_DEFAULT);

        // Falls back to a generated 546x339 image when the background resource is missing.
        Image background;
        if (null == Drarania.getUiContext().getImage("ui-background0"))
            background = ImageUtil.createImage(display, 546, 339);
        else
            background = Drarania.getUiContext().getImage("ui-background0");
        // imageData sets the window's shape, size and centring, and the x positions of the toggle
        // button and the panel.
        ImageData imageData = background.getImageData();

        //---------------------------------------------------------------------
        // Clip all pixels that fall entirely outside the image shape.
        //---------------------------------------------------------------------
        Region region = new Region();
        // With per-pixel alpha, every pixel whose alpha is not zero is kept as a 1x1 rectangle,
        // offset by the image origin. Fully transparent pixels fall outside the window.
        if (imageData.alphaData != null) {
            Rectangle pixel = new Rectangle(0, 0, 1, 1);
            for (int y = 0; y < imageData.height; y++) {
                for (int x = 0; x < imageData.width; x++) {
                    if (imageData.getAlpha(x, y) != 0) {
                        pixel.x = imageData.x + x;
                        pixel.y = imageData.y + y;
                        region.add(pixel);
                    }
                }
            }
        } else {
            // Without alpha data the transparency mask decides, and non-zero mask pixels are kept.
            // An image with no transparency gives a full mask, so the whole rectangle stays.
            ImageData mask = imageData.getTransparencyMask();
            Rectangle rect = new Rectangle(0, 0, 1, 1);
            for (int y = 0; y < mask.height; y++) {
                for (int x = 0; x < mask.width; x++) {
                    if (mask.getPixel(x, y) != 0) {
                        rect.x = imageData.x + x;
                        rect.y = imageData.y + y;
                        region.add(rect);
                    }
                }
            }
        }

        // Outside the region nothing is drawn and no mouse input is received.
        shell.setRegion(region);

        // Register the listener which paints the background and lets the
        // window be dragged by it.
        WindowDragListener shellListener = new WindowDragListener(this, shell, background, imageData);
        // Paint draws the background. MouseDown and MouseMove together let the user drag the
        // window from any part not covered by a widget.
        shell.addListener(SWT.Paint, shellListener);
        shell.addListener(SWT.MouseDown, shellListener);
        shell.addListener(SWT.MouseMove, shellListener);

        // Fit the window to the customized background
        shell.setSize(imageData.x + imageData.width, imageData.y + imageData.height);
        // The size set above is the image origin plus its extent, e.g. 546x339 for the fallback
        // image at 0,0. Centring: a 546-wide window on a 1920-wide primary monitor starting at x 0
        // lands at x 687.
        shell.setBackgroundImage(new Image(Display.getDefault(), imageData));

        // Centre on the primary monitor.
        shell.setLocation(display.getPrimaryMonitor().getBounds().x + (display.getPrimaryMonitor().getBounds().width - shell.getBounds().width) / 2,
                display.getPrimaryMonitor().getBounds().y + (display.getPrimaryMonitor().getBounds().height - shell.getBounds().height) / 2);


        //---------------------------------------------------------------------
        // Build the shell's buttons.
        //---------------------------------------------------------------------
        ImageButton settingsButton;
        settingsButton = new ImageButton(shell,
                Drarania.getUiContext().getImage("settings-off"),
                Drarania.getUiContext().getImage("settings-on"),
                Drarania.getUiContext().getImage("settings-on"), "S");
        // Buttons keep their own preferred size and are placed at fixed pixel offsets from the
        // shell's top-left corner.
        settingsButton.setBounds(15, 15, settingsButton.getSize().x, settingsButton.getSize().y);

        ImageButton closeButton;
        closeButton = new ImageButton(shell,
                Drarania.getUiContext().getImage("close-off"),
                Drarania.getUiContext().getImage("close-on"),
                Drarania.getUiContext().getImage("close-on"), "X");
        // Right-aligned 15 pixels in from the shell edge, so this must come after the shell size
        // is set.
        closeButton.setBounds(shell.getBounds().width - closeButton.getSize().x - 15, 15,
                closeButton.getSize().x, closeButton.getSize().y);

        ImageButton hideButton;
        hideButton = new ImageButton(shell,
                Drarania.getUiContext().getImage("hide-off"),
                Drarania.getUiContext().getImage("hide-on"),
                Drarania.getUiContext().getImage("hide-on"), "V");
        // Placed directly left of the close button, which must already be positioned.
        hideButton.setBounds(closeButton.getBounds().x - hideButton.getSize().x, 20,
                hideButton.getSize().x, hideButton.getSize().y);

        // When connecting on launch, the toggle starts with gray images and the Disable label;
        // otherwise it starts with the normal images and the Enable label.
        if (Drarania.shouldConnectOnLaunch() == true) {
            toggleButton = new ImageButton(shell,
                    Drarania.getUiContext().getImage("disconnect-gray"),
                    Drarania.getUiContext().getImage("connect-gray"),
                    Drarania.getUiContext().getImage("disconnect-gray"),
                    "Disable");
        } else {
            toggleButton = new ImageButton(shell,
                    Drarania.getUiContext().getImage("disconnect"),
                    Drarania.getUiContext().getImage("connect"),
                    Drarania.getUiContext().getImage("disconnect"),
                    "Enable");
        }
        // Centred horizontally on the image. A 200-wide button on a 546-wide image at x 0 sits at
        // x 173.
        toggleButton.setBounds(imageData.x + (imageData.width - toggleButton.getSize().x) / 2, 180,
                toggleButton.getSize().x, toggleButton.getSize().y);

        banner = new PremiumBannerCanvas(shell);
        // Same horizontal centring as the toggle button, at y 250.
        banner.setBounds(imageData.x + (imageData.width - banner.getSize().x) / 2, 250,
                banner.getSize().x, banner.getSize().y);

        // Register the listeners for our buttons.
        closeButton.addListener(SWT.MouseDown, new CloseButtonListener(this));
        // Raises Iconify on the shell, which HideShellListener turns into hideWindow.
        hideButton.addListener(SWT.MouseDown, new ShellNotifyListener(this, shell));
        settingsButton.addListener(SWT.MouseDown, new SettingsButtonListener(this));
        // Both listeners are exposed through getters, but only connectListener is attached to the
        // button here.
        connectListener = new ConnectButtonListener(this);
        disconnectListener = new DisconnectListener(this);
        toggleButton.addListener(SWT.MouseDown, connectListener);
        // Iconify hides the window and Deiconify restores it, keeping the hidden flag in step with
        // visibility.
        shell.addListener(SWT.Iconify, new HideShellListener(this));
        shell.addListener(SWT.Deiconify, new ShowShellListener(this));
        shell.addShellListener(new WindowShellListener(this));


        // The menu bar is built only when getPlatform() returns 2.
        if (Drarania.getPlatform() == 2) {
            // Menu bar, only built on platform 2.
            Menu bar = new Menu(shell, SWT.BAR);
            shell.setMenuBar(bar);

            // File Menu
            MenuItem fileItem = new MenuItem(bar, SWT.CASCADE);
            fileItem.setText(Drarania.getUiContext().getStrings().translate("file"));
            // MOD1 is the platform's primary modifier key.
            fileItem.setAccelerator(SWT.MOD1 + 'F');

            Menu fileMenu = new Menu(shell, SWT.DROP_DOWN);
            fileItem.setMenu(fileMenu);
            {
                MenuItem hideItem = new MenuItem(fileMenu, SWT.PUSH);
                hideItem.setText(Drarania.getUiContext().getStrings().translate("file.hide"));
                hideItem.setAccelerator(SWT.CONTROL + 'H');
                hideItem.addSelectionListener(new HideMenuListener(this));

                new MenuItem(fileMenu, SWT.SEPARATOR);

                MenuItem quitItem = new MenuItem(fileMenu, SWT.PUSH);
                quitItem.setText(Drarania.getUiContext().getStrings().translate("file.quit"));
                quitItem.setAccelerator(SWT.MOD1 + SWT.F4);
                quitItem.addSelectionListener(new QuitMenuListener(this));
            }

            // Options Menu
            MenuItem optionsItem = new MenuItem(bar, SWT.CASCADE);
            optionsItem.setText(Drarania.getUiContext().getStrings().translate("options"));
            optionsItem.setAccelerator(SWT.MOD1 + 'O');

            Menu optionsMenu = new Menu(shell, SWT.DROP_DOWN);
            optionsItem.setMenu(optionsMenu);
            {
                MenuItem settingsItem = new MenuItem(optionsMenu, SWT.PUSH);
                settingsItem.setText(Drarania.getUiContext().getStrings().translate("options.settings"));
                settingsItem.addSelectionListener(new SettingsMenuListener(this));
            }

            // Help Menu
            MenuItem helpItem = new MenuItem(bar, SWT.CASCADE);
            helpItem.setText(Drarania.getUiContext().getStrings().translate("help"));

            Menu helpMenu = new Menu(shell, SWT.DROP_DOWN);
            helpItem.setMenu(helpMenu);
            {
                MenuItem aboutItem = new MenuItem(helpMenu, SWT.PUSH);
                aboutItem.setText(Drarania.getUiContext().getStrings().translate("help.about"));
                aboutItem.addSelectionListener(new AboutMenuListener(this));
            }
            bar.setVisible(true);
        }
        //---------------------------------------------------------------------
        // Build the status label.
        //---------------------------------------------------------------------
        statusLabel = new Label(shell, SWT.NONE);

        // A font can consist of several FontData entries, so each one gets the height and style.
        FontData[] fD = statusLabel.getFont().getFontData();
        for (int i = 0; i < fD.length; i++) {
            fD[i].setHeight(14);
            fD[i].setStyle(SWT.BOLD);
        }
        // The bold font and the label colour are created once per window.
        Font boldFont = new Font(display, fD);

        statusLabel.setForeground(new Color(display, new RGB(209, 18, 23)));
        statusLabel.setFont(boldFont);
        statusLabel.setAlignment(SWT.CENTER);
        statusLabel.setText(Drarania.getUiContext().getStrings().translateText("dialog.text.idle"));
        statusLabel.setBounds(new Rectangle(110, 130, 324, 35));
        // The label covers part of the background, so it forwards press and move events to the
        // drag listener. Without this, the window could not be dragged from that area.
        statusLabel.addListener(SWT.MouseDown, shellListener);
        statusLabel.addListener(SWT.MouseMove, shellListener);

        // Show the window
        shell.open();

        // Runs once the window is open. A checker that ends the run early does not skip the
        // patcher step below.
        runChecks();

        // The patcher runs only when updates are enabled or a last address is recorded, and only
        // if one is configured.
        if (Drarania.getConfig().isUpdatesEnabled() || Drarania.getConfig().getLastAddress() != null) {
            if (Drarania.getConfig().getPatcher() != null) {
                Drarania.getConfig().getPatcher().apply();
            }
        }

        // This is the same shell already stored in this.shell.
        return this.shell;
    }

    /**
     * Alerts the user regarding application state using a balloon tooltip
     * on the tray item, if tray notifications are enabled.
     *
     * @param title    Heading for popup notification.
     * @param text     Body contents for popup notification.
     * @param duration Duration for popup, in seconds.
     */
    public static void showPopup(String title, String text, int duration) {
        // Does nothing when tray notifications are off. It may be called from any thread, because
        // the tooltip is built through asyncExec.
        if (!ConfigurationManager.getInstance().isTrayNotificationShown()) {
            return;
        }
        // Actual logic runs on the GUI thread.
        Display.getDefault().asyncExec(new PopupTooltip(text, title, duration));
    }

    /**
     * Reports an error with the provided details and i18n message key.
     *
     * @param output     Raw diagnostic output.
     * @param defaultKey i18n message key to show to the user.
     */
    public final void reportError(String output, String defaultKey) {
        // Error code 0 makes setErrorState attach the buffered log output to the event.
        setErrorState(output, 0, false, defaultKey);
    }

    /**
     * Informs the application of a failure in an attempt for us to
     * connect.
     */
    public final void reportConnectionFailure(String message) {
        // Same as reportError, using the "connection.failed" key.
        setErrorState(message, 0, false, "connection.failed");
    }

    /**
     * Informs the GUI code that a connection failure has occurred with the
     * provided message.
     *
     * @param details           Detailed description of error (used with logging).
     * @param errorCode         Numeric code of error.
     * @param offerDiagnosticMsg true if we should offer diagnostic.
     * @param i18nMessageKey     i18n message key.
     */
    public final void setErrorState(String details, int errorCode, boolean offerDiagnosticMsg, String i18nMessageKey) {
        // record the failure in the event log
        ConnectionManager cm = ConnectionManager.getInstance();
        ConnectionEvent ce =
                new ConnectionEvent(errorCode, details, cm.getRemoteEndpoint(), cm.localAddress);
        // Only code 0 attaches the buffered OpenVPN log. Both report methods pass 0.
        if (errorCode == 0) ce.addDetail("OpenVPNLog", log.getBufferedOutput());
        eventLog.log(ce);

        log.info("Will set error state: " + details);
        // The tray menu is refreshed on the calling thread, before the dialog is queued.
        Drarania.getTrayMenu().refresh();
        try {
            // The dialog is queued for the UI thread. Once the display is disposed, asyncExec
            // throws SWTException, which is logged and otherwise ignored.
            display.asyncExec(new ConnectionFailureDialog(this,
                    offerDiagnosticMsg, i18nMessageKey, details));
        } catch (SWTException se) {
            log.warn("SWTException running async thread, " +
                    "expect display was disposed.", se);
        }
    }

    /**
     * Passes a connect-button press to the connection manager.
     */
    public final void connect() {
        // Delegates to the connection manager's connect-button handler, exactly as connectNow
        // does.
        ConnectionManager.getInstance().onConnectButtonPressed();
    }

    /**
     * Passes a connect-button press to the active
     * <code>ConnectionManager</code>.
     */
    static void connectNow() {
        ConnectionManager.getInstance().onConnectButtonPressed();
    }

    /**
     * Connects again after a failed attempt, as connectNow does.
     */
    public final void reconnect() {
        connectNow();
    }

    /**
     * Called when openvpn ended while connected: the reconnect runs on the UI thread.
     */
    public final void onConnectionRecovering() {
        Drarania.runOnUiThread(new ReconnectTask());
    }

    /**
     * Runs a series of user-configured sanity checks to make sure the
     * environment is ready for us to use.
     */
    private void runChecks() {
        // Checkers run in list order. A failed check only logs and refreshes the tray menu. A
        // shouldContinue() of false ends the run whether or not the check passed. An exception
        // from a checker is printed and the loop moves to the next one.
        for (Iterator it = checkers.iterator(); it.hasNext(); ) {
            // The cast sits outside the try, so an entry that is not a StartupChecker throws out
            // of runChecks and out of the constructor.
            StartupChecker cc = (StartupChecker) it.next();
            try {
                if (!cc.check()) {
                    String failureMessage = cc.getFailureMessage();
                    log.info("Checker failed: " + failureMessage);
                    Drarania.getTrayMenu().refresh();
                }
                if (cc.shouldContinue()) continue;
                return;
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
    }


    //-------------------------------------------------------------------------
    // Window open/close/hide/show implementation
    //-------------------------------------------------------------------------

    /*
     * Stops a running connection and, if asked, exits the process.
     */
    public static void exit(boolean exitProcess) {
        // Shuts down OpenVPN if the connection is alive, still in progress, or its process is
        // still running.
        if (Drarania.getConnectionManager().isAlive() || Drarania.getConnectionManager().isInProgress() ||
                Drarania.getConnectionManager().isProcessRunning()) {
            Drarania.getConnectionManager().shutdownOpenVpn();
        }

        // Only a true argument disposes the tray item and ends the JVM. With false, the connection
        // is stopped and the method returns.
        if (exitProcess) {
            Drarania.trayItem.dispose();
            System.exit(0);
        }

    }

    /**
     * Same as <code>closeOrHide(true, true)</code>.
     *
     * @return <tt>true</tt> if the application was told to exit.
     */
    public final boolean requestClose(boolean taskbarButtonPushed) {
        // Both flags are fixed to true, so the exit dialog appears whenever warn-on-exit is
        // configured.
        return closeOrHide(true, true);
    }

    /**
     * Attempts to close / hide the UI.
     *
     * @param exitProcess passed on to {@link #exit(boolean)}.
     * @param exitOnPush     true if the exit dialog may be shown.
     * @return true if the application was told to exit.
     */
    public final boolean closeOrHide(boolean exitProcess, boolean exitOnPush) {
        boolean doSuppression = MainWindow.suppressDialog;

        // With the exit warning enabled, nothing exits here: the window is restored and activated,
        // the exit dialog is shown, and false is returned.
        if (exitOnPush && Drarania.getConfig().isWarnOnExit()) {
            // Show the exit dialog instead of exiting.
            if (doSuppression) doSuppression = MainWindow.suppressDialog = false;
            this.restoreWindow();
            shell.forceActive();
            ExitDialog ed = new ExitDialog(display);
            ed.show();
            return false;
        }

        // The true result lets shellClosed allow the close to proceed.
        MainWindow.exit(exitProcess);
        return true;
    }

    /**
     * Hides the window.
     */
    public final void hideWindow() {
        minimizeWindow();
    }

    /**
     * Invokes the configuration dialog.
     */
    public final void openConfig() {
        eventLog.log(new SettingsOpenedEvent());
        // suppressDialog is cleared every time settings open.
        suppressDialog = false;
        SettingsDialog sd =
                SettingsDialog.getInstance(display);
        sd.getShell().update();
        sd.open();
    }

    /**
     * Gets the visibility of the window.
     *
     * @return true if showing, false if hidden.
     */
    public final boolean isShown() {
        return !hidden;
    }

    /**
     * Shows the window.
     */
    public final void showWindow(boolean fromUser) {
        shell.setVisible(true);
        hidden = false;
    }

    public static void setSuppressDialog(boolean value) {
        suppressDialog = value;
    }

    /**
     * Hides the window.
     */
    public final void minimizeWindow() {
        // On platform 2 the shell is also minimized, and restoreWindow reverses this.
        if (Drarania.getPlatform() == 2)
            shell.setMinimized(true);
        shell.setVisible(false);
        // isShown() reads this flag. It follows the last call to minimizeWindow, restoreWindow or
        // showWindow.
        hidden = true;
    }

    /**
     * Restores the window focus.
     */
    public final void restoreWindow() {
        if (Drarania.getPlatform() == 2) shell.setMinimized(false);

        shell.setVisible(true);
        hidden = false;
    }

    public final Shell getShell() {
        return shell;
    }
}
