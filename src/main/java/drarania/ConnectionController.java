package drarania;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TrayItem;

import drarania.config.ConfigurationManager;
import drarania.connection.ConnectionListener;
import drarania.connection.ConnectionManager;
import drarania.connection.ConnectionStatus;
import drarania.util.Environment;
import drarania.util.ImageUtil;
import drarania.util.Logger;
import drarania.util.UpdateChecker;
import drarania.webapi.DraraniaWebApiV2;

/**
 * <p>
 * Controller used by the main window. It keeps the control button, the status
 * label, the tray icon and the tray menu items in step with the connection
 * state reported by the connection manager and with the account type.
 * </p>
 */
public final class ConnectionController implements ConnectionListener {

    /**
     * Shared logger for the controller; TrayFlasher also writes through it.
     */
    final static Logger log = Logger.getInstance();

    Shell shell = null;

    private ImageButton controlButton = null;

    Label statusLabel = null;

    TrayItem trayItem = null;

    private MenuItem connectMenuItem = null;

    MenuItem protectionMenuItem = null;

    private Listener enableListener = null;

    private Listener disableListener = null;

    /**
     * Volatile because the flasher thread sets this back to null as it exits, while the UI thread
     * reads it. Null means no flasher is running.
     */
    volatile Thread flasher = null;

    /**
     * Null until refreshAccountType first stores a tier. The menu logic treats anything other than
     * PREMIUM, including null, as a free account.
     */
    AccountState accountType = null;

    ConnectionStatus connectionState = null;

    /**
     * Makes onStart act on the connect on launch setting only on the first call, however often the
     * manager reports a start.
     */
    private boolean firstRun = true;

    /**
     * Constructor takes the shell, the status label, the control button, the
     * tray item, the connect and protection menu items and the listeners
     * handling enable and disable.
     */
    public ConnectionController(Shell shell, Label statusLabel,
            ImageButton controlButton, TrayItem trayItem, MenuItem connectMenu,
            MenuItem protectionMenu, Listener enableListener,
            Listener disableListener) {

        this.shell = shell;
        this.controlButton = controlButton;
        this.statusLabel = statusLabel;
        this.trayItem = trayItem;
        this.connectMenuItem = connectMenu;
        this.enableListener = enableListener;
        this.disableListener = disableListener;
        this.protectionMenuItem = protectionMenu;

        log.info("Adding CM listener");
        // Registers before the first UI task is posted, so state changes that arrive during
        // startup still reach this controller.
        ConnectionManager.getInstance().addConnectionListener(this);
        try {
            // Posted so the widgets are only touched on the UI thread. If the display cannot take
            // the task, the SWTException is logged and startup goes on.
            shell.getDisplay().asyncExec(new ShowCheckAccountOnStart(this));
        } catch (SWTException e) {
            log.error("Exception executing state change", e);
        }
    }

    /**
     * Remove all mouse down listeners from the button so that only the
     * listener for the current state is attached.
     */
    private void removeAllListeners() {

        // Without this, enable and disable listeners would pile up and one click would fire both.
        // The loop walks the array returned by getListeners, so removing entries inside it is
        // fine.
        for (Listener l : this.controlButton.getListeners(SWT.MouseDown)) {
            this.controlButton.removeListener(SWT.MouseDown, l);
        }
    }

    /**
     * Set no control so cut off any user interaction and display (waiting).
     */
    final void setNoControl() {
        // Used by the transitional states: gray image, disabled button and menu item, and no
        // MouseDown listener, so clicks do nothing until a later state gives control back.
        log.info("Setting no control");
        this.controlButton.setImages(
                Drarania.getUiContext().getImage("disconnect-gray"), "Enable");
        this.controlButton.setHoverImage(Drarania.getUiContext().getImage(
                "disconnect-gray"));
        this.controlButton.setEnabled(false);
        this.controlButton.refresh();
        removeAllListeners();
        this.connectMenuItem.setText(Drarania.getUiContext().getStrings().getText("connect"));
        this.connectMenuItem.setEnabled(false);
    }

    /**
     * Allow enabling and update the protection menu item for the account type.
     */
    final void setAllowEnable() {
        log.info("Setting allow enable");
        this.controlButton.setImages(Drarania.getUiContext().getImage("disconnect"),
                "Enable");
        this.controlButton.setHoverImage(Drarania.getUiContext().getImage("disconnect"));
        this.controlButton
                .setPressedImage(Drarania.getUiContext().getImage("connect"));
        this.controlButton.setEnabled(true);
        this.controlButton.refresh();
        // Keep this order: clear first, then add, so exactly one MouseDown handler is ever
        // attached.
        removeAllListeners();
        this.controlButton.addListener(SWT.MouseDown, this.enableListener);
        this.connectMenuItem.setText(Drarania.getUiContext().getStrings().getText("connect"));
        this.connectMenuItem.setEnabled(true);
        // Premium accounts get a disabled protection item while disconnected. Every other tier,
        // including one not yet known, gets the enabled free text.
        if (this.accountType == AccountState.PREMIUM) {
            this.protectionMenuItem.setEnabled(false);
            this.protectionMenuItem.setText(Drarania.uiContext.getStrings().getText(
            "protectiondisabled"));
        } else {
            this.protectionMenuItem.setEnabled(true);
            this.protectionMenuItem.setText(Drarania.uiContext.getStrings().getText(
                    "protectionfree"));
        }
    }

    /**
     * Allow disablement of the currently enabled state.
     */
    final void setAllowDisable() {
        log.info("Setting allow disable");
        this.controlButton
                .setImages(Drarania.getUiContext().getImage("connect"), "Disable");
        this.controlButton.setHoverImage(Drarania.getUiContext().getImage("connect"));
        this.controlButton.setPressedImage(Drarania.getUiContext().getImage(
                "disconnect"));
        this.controlButton.setEnabled(true);
        this.controlButton.refresh();
        removeAllListeners();
        this.controlButton.addListener(SWT.MouseDown, this.disableListener);
        this.connectMenuItem.setText(Drarania.getUiContext().getStrings()
                .getText("disconnect"));
        this.connectMenuItem.setEnabled(true);
    }

    /**
     * Stop the flasher now.
     */
    final void stopFlasher() {
        if (this.flasher != null) {
            // An interrupt only signals the thread. The field is cleared by the flasher itself as
            // it leaves its loop.
            this.flasher.interrupt();
        }
    }

    /**
     * Starts the flasher if its not already started.
     */
    final synchronized void startFlasher() {
        // The synchronized check stops two callers from both starting a flasher. One that is still
        // running is reused.
        if (this.flasher != null) {
            return;
        }
        this.flasher = new TrayFlasher(this);
        this.flasher.start();
    }

    /**
     * Set the tray image, falling back to a blank 16x16 image.
     * 
     * @param name
     */
    final void setTrayImage(String name) {

        // When no image is found under the name, a blank 16 by 16 image is used so the tray item
        // is never left without an icon.
        Image img = Drarania.getUiContext().getImage(name);
        if (img != null) {
            this.trayItem.setImage(img);
        } else {
            trayItem.setImage(ImageUtil.createBlankImage(shell.getDisplay(), 16, 16));
        }
    }

    /**
     * Returns the green color of the application.
     * 
     * @return
     */
    static RGB getGreenColor() {
        // Returns a new RGB on each call, so a caller changing its public fields does not affect
        // later calls.
        return new RGB(46, 226, 145);
    }

    /**
     * Returns the red color of the application.
     * 
     * @return
     */
    static RGB getRedColor() {
        return new RGB(209, 18, 23);
    }

    /**
     * Shows the disabled state.
     */
    final void showDisabledState() {
        setAllowEnable();
        String message = Drarania.getUiContext().getStrings().getStateText("state.disabled");
        this.trayItem.setToolTipText(message);
        this.statusLabel.setText(message);
        this.statusLabel.setForeground(new Color(this.shell.getDisplay(), getRedColor()));
        // Ends the flashing of the transitional states before the steady disconnected image is
        // set.
        stopFlasher();
        setTrayImage("sf.disconnected");
    }

    /**
     * Shows the enabled state and starts the update process where it applies.
     */
    final void showEnabledState() {
        setAllowDisable();
        // The update check runs only when the platform value is 2, the check is not skipped, and
        // auto update is not set to "disabled".
        if (Environment.getOsType() == 2) {
            if (!Drarania.isNoUpdates()
                    && !ConfigurationManager.getInstance().getUpdatesMode().equals("disabled")) {
                log.info("ConnectionManager: starting update process.");
                UpdateChecker updater = new UpdateChecker();
                updater.checkForUpdates(new UpdateDownloadListener(this));
            }
        }
        // While connected, premium accounts get the vpntest item and all other tiers get the free
        // text. Both leave the item enabled.
        if (this.accountType == AccountState.PREMIUM) {
            this.protectionMenuItem.setEnabled(true);
            this.protectionMenuItem.setText(Drarania.uiContext.getStrings().getText("vpntest"));
        } else {
            this.protectionMenuItem.setEnabled(true);
            this.protectionMenuItem.setText(Drarania.uiContext.getStrings().getText("protectionfree"));
        }
        MainWindow.showPopup("Drarania Enabled", "Your connection is now protected.", 10);
        String message = Drarania.getUiContext().getStrings().getStateText("state.enabled");
        this.trayItem.setToolTipText(message);
        this.statusLabel.setText(message);
        this.statusLabel.setForeground(new Color(this.shell.getDisplay(), getGreenColor()));
        stopFlasher();
        setTrayImage("sf.connected");
        // Blocks the calling thread for one second before WelcomePageOpener is posted. An interrupt
        // just ends the wait early.
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            // continue regardless
        }
        try {
            this.shell.getDisplay().asyncExec(new WelcomePageOpener(this));
        } catch (SWTException e) {
            log.error("SWTException running async thread, expect display was disposed.", e);
        }
    }

    /**
     * Shows the waiting for network state.
     */
    final void showWaitingForNetworkState() {
        setNoControl();
        String message = Drarania.getUiContext().getStrings().getStateText("state.waitingfornetwork");
        this.trayItem.setToolTipText(message);
        this.statusLabel.setForeground(new Color(this.shell.getDisplay(), getGreenColor()));
        this.statusLabel.setText(message);
        startFlasher();
    }

    /**
     * Shows the locating state.
     */
    final void showLocatingState() {
        setNoControl();
        String message = Drarania.getUiContext().getStrings().getStateText("state.locating");
        this.trayItem.setToolTipText(message);
        this.statusLabel.setText(message);
        this.statusLabel.setForeground(new Color(this.shell.getDisplay(), getGreenColor()));
        startFlasher();
    }

    /**
     * Shows the securing state.
     */
    final void showSecuringState() {
        // Unlike the other in-progress states, securing keeps the disable listener attached, so
        // the attempt can be cancelled while the tray still flashes.
        setAllowDisable();
        String message = Drarania.getUiContext().getStrings().getStateText("state.securing");
        this.trayItem.setToolTipText(message);
        this.statusLabel.setText(message);
        this.statusLabel.setForeground(new Color(this.shell.getDisplay(), getGreenColor()));
        startFlasher();
    }

    /**
     * Shows the error state.
     */
    final void showErrorState() {
        setAllowEnable();
        String message = Drarania.getUiContext().getStrings().getStateText("state.error");
        this.trayItem.setToolTipText(message);
        this.statusLabel.setText(message);
        this.statusLabel.setForeground(new Color(this.shell.getDisplay(), getRedColor()));
        stopFlasher();
        setTrayImage("sf.disconnected");
    }

    /**
     * Shows the limited state.
     */
    final void showLimitedState() {
        // Limited keeps disable available but shows red text and a steady limited tray image.
        setAllowDisable();
        String message = Drarania.getUiContext().getStrings().getStateText("state.limited");
        this.trayItem.setToolTipText(message);
        this.statusLabel.setText(message);
        this.statusLabel.setForeground(new Color(this.shell.getDisplay(), getRedColor()));
        stopFlasher();
        setTrayImage("sf.limited");
    }

    /**
     * Shows the aborting state.
     */
    final void showAbortingState() {
        setNoControl();
        String message = Drarania.getUiContext().getStrings().getStateText("state.aborting");
        this.trayItem.setToolTipText(message);
        this.statusLabel.setText(message);
        this.statusLabel.setForeground(new Color(this.shell.getDisplay(), getRedColor()));
        startFlasher();
    }

    /*
     * 
     * Listener methods sent from the connection manager.
     */

    /**
     * Called by the connection manager after it starts up. On the first call
     * the connect on launch setting is acted on, then the state is refreshed.
     */
    public final void onStart() {

        if (this.firstRun) {

            this.firstRun = false;

            if (Drarania.shouldConnectOnLaunch()) {
                Drarania.getMainWindow().connect();
            }
        }

        try {
            // Posted on every start, not only the first, so the UI is redrawn from the current
            // state.
            this.shell.getDisplay().asyncExec(new StateRefreshTask(this)
            );
        } catch (SWTException e) {
            log.error("Exception executing state change", e);
        }
    }

    /**
     * Called to post the aborting state asynchronously to the shell.
     */
    public final void showAborting() {
        try {
            this.shell.getDisplay().asyncExec(
                    new ShowErrorStateTask(this));
        } catch (SWTException e) {
            log.error("Exception executing state change", e);
        }
    }

    /**
     * Called to post the registering state asynchronously to the shell.
     */
    public final void showRegistering() {
        try {
            this.shell.getDisplay().asyncExec(new ShowRegisteringState(this));
        } catch (SWTException e) {
            log.error("Exception executing state change", e);
        }
    }

    /**
     * Called to post the requesting certs state asynchronously to the shell.
     */
    public final void showRequestingCerts() {
        try {
            this.shell.getDisplay().asyncExec(new ShowRequestCertsState(this));
        } catch (SWTException e) {
            log.error("Exception executing state change", e);
        }
    }

    /**
     * Called to post the checking account state asynchronously to the shell.
     */
    public final void showCheckingAccount() {
        try {
            this.shell.getDisplay().asyncExec(
                    new ShowCheckAccountState(this));
        } catch (SWTException e) {
            log.error("Exception executing state change", e);
        }
    }

    /**
     * State changed notification.
     */
    public final void onStateChanged(ConnectionStatus state,
            ConnectionStatus previousState) {

        // Repeated notifications for the same state are dropped before anything is recorded or
        // posted.
        if (state == previousState) {
            return;
        }

        // Written on the caller's thread before the UI task is queued, so this field can be ahead
        // of what the widgets show.
        this.connectionState = state;

        try {

            this.shell.getDisplay().asyncExec(
                    new ConnectionStateHandler(this, state, previousState));

        } catch (SWTException e) {
            log.error("Exception executing state change", e);
        }
    }

    /**
     * Call the main window with a connection error so it can handle it.
     */
    public final void onErrorMessage(String m) {
        Drarania.getMainWindow().reportConnectionFailure(m);        
    }

    /**
     * Shows the current state again, on the UI thread; may be called from any thread.
     */
    public final void refresh() {
        Drarania.runOnUiThread(this.connectionState == null ? new StateRefreshTask(this)
                : new ConnectionStateHandler(this, this.connectionState, this.connectionState));
    }

    public static void showNotification(String a, String m) {
        Drarania.getMainWindow().reportError(a, m);
    }

    /**
     * Handle a generic service error also.
     */
    public final void onError(String message, int code, boolean tunnelDown) {
        // The message and code are passed on unchanged, always under the connection.failed key.
        Drarania.getMainWindow().setErrorState(message, code, false,
                "connection.failed");
    }

    public final boolean isPremium() {
        // Returns false while the tier is still unknown.
        if (this.accountType == AccountState.PREMIUM) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when a different tier was stored and the UI update was posted. On any
     * exception it waits one second and tries again, so the result is that of the first try that
     * reads the tier. An interrupt during the wait stops retrying and returns false.
     */
    public final boolean refreshAccountType() {
        while (true) {
            try {
                DraraniaWebApiV2 api = DraraniaWebApiV2.getInstance();
                AccountState at = api.getAccountTier();
                if (at == this.accountType) {
                    // no new info
                    return false;
                }
                this.accountType = at;
                // Posted after the field is set, so the task reads the new tier on the UI thread.
                Display.getDefault().asyncExec(new PremiumStatusUpdater(this));

                return true;
            } catch (Exception e) {
                log.error("Error checking premium state", e);
            }

            // wait 1 second and start over
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                log.info("Interrupted waiting to retry check, exiting");
                return false;
            }
        }
    }
    
    public final void startPremiumUpgrade() {
        
        PremiumBannerCanvas banner = Drarania.getMainWindow().getBanner();
        // The banner may be absent. In that case only the poll thread is started.
        if (banner != null) {
            banner.showWaiting();
        }
        
        PremiumPollThread p = new PremiumPollThread(this);
        p.start();
    }

}
