/*
 * Canvas that shows an account-tier banner and turns clicks on it into the matching web page. The
 * constructor loads bundled images and spinner frames and starts a loader thread that swaps two
 * banners for cached or downloaded copies. It then attaches the paint listener and starts a redraw
 * thread that animates CHECK and WAIT. The fields are package-visible so that the paint listener
 * and helper tasks read and change them directly.
 */
package drarania;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import drarania.config.ConfigurationManager;
import drarania.resources.download.BannerDownloader;
import drarania.util.Environment;
import drarania.util.Logger;

public final class PremiumBannerCanvas extends Canvas implements MouseListener {

    final static Logger log = Logger.getInstance();

    /**
     * Stays CHECK until setAccountType or showWaiting sets another state; the redraw thread
     * animates only CHECK and WAIT.
     */
    BannerState state = BannerState.CHECK;

    /**
     * Spinner frame data; when it is null, the paint listener draws no spinner.
     */
    ImageData[] frames;

    Image[] frameImages;

    Image upgradeBanner;

    Image mobileBanner;

    Image premiumBanner;

    Image checkingBanner;

    Image waitingBanner;

    /**
     * True until loadBanners finishes; while it is set, the paint listener draws the checking
     * image whatever the state.
     */
    boolean loading = true;

    /**
     * Index of the next spinner frame, moved on and wrapped by the paint listener.
     */
    int frameIndex = 0;

    /**
     * Maps an account tier to a banner state and repaints. UNPAIRED and FREE both become FREE. Any
     * other value, null included, leaves the state unchanged and triggers no repaint.
     */
    public final void setAccountType(AccountState at) {
        if (at == AccountState.PREMIUM) {
            this.state = BannerState.PREMIUM;
            redraw();
        } else if (at == AccountState.UPGRADEABLE) {
            this.state = BannerState.UPGRADEABLE;
            redraw();
        } else if (at == AccountState.UNPAIRED) {
            this.state = BannerState.FREE;
            redraw();
        } else if (at == AccountState.FREE) {
            this.state = BannerState.FREE;
            redraw();
        }
    }

    /**
     * Loads a banner from the local cache, downloading it again when the cached
     * copy is missing or older than a day. Returns the old image if the
     * download fails or the cached copy cannot be read.
     */
    private Image loadBanner(File imageDir, String base, String name,
            Image old) {

        File src = new File(imageDir, name);
        if (src.exists()) {
            // Age example: a file modified 25 hours ago gives a diff of 90,000,000 ms, which is
            // above one day (86,400,000 ms), so it is deleted and fetched again.
            long diff = System.currentTimeMillis() - src.lastModified();
            if (diff > 86400000) {
                src.delete();
            }
        }

        if (!src.exists()) {
            // Built with the cache path and the base joined to the file name.
            BannerDownloader dl = new BannerDownloader(src.getAbsolutePath(),
                    base + name);
            try {
                dl.download();
            } catch (IOException ioe) {
                log.error("Problem loading get premium banner", ioe);
                // Returning old keeps the image already held, which starts as the bundled one set
                // in the constructor.
                return old;
            }
        }

        try {
            return new Image(getDisplay(), src.getAbsolutePath());
        } catch (SWTException e) {
            // A corrupt cached copy is deleted, so the next load fetches it again.
            src.delete();
            return old;
        }

    }

    /**
     * Synchronized, so two loads cannot interleave; the loading flag brackets the work so paints
     * in the meantime show the checking image.
     */
    final synchronized void loadBanners() {

        this.loading = true;

        String base = ConfigurationManager.getInstance().getWebApiUrl();
        // Both banners are fetched from this one directory under the web API URL.
        String bannerBase = base + "/resources/desktop/banners/";

        File imageDir = new File(Environment.getAppDataPath(), "images");
        if (!imageDir.exists()) {
            imageDir.mkdir();
        }

        // Only the upgrade and mobile banners are refreshed; the premium, checking and waiting
        // images stay the bundled ones.
        this.upgradeBanner = loadBanner(imageDir, bannerBase, "get-premium.png",
                this.upgradeBanner);
        this.mobileBanner = loadBanner(imageDir, bannerBase,
                "mobile-upgrade.png", this.mobileBanner);

        this.loading = false;
    }

    public PremiumBannerCanvas(final Composite parent) {

        super(parent, SWT.NULL);
        this.upgradeBanner = Drarania.getUiContext().getImage("upgradeAd");
        this.mobileBanner = Drarania.getUiContext().getImage("mobileUpgradeAd");
        this.premiumBanner = Drarania.getUiContext().getImage("premiumAd");
        this.checkingBanner = Drarania.getUiContext().getImage("checkingaccount");
        this.waitingBanner = Drarania.getUiContext().getImage("waitingforupdate");

        this.frames = Drarania.getUiContext().getImageFrames("486");
        if (this.frames != null) {
            // One SWT image per frame data, in the same order, so the paint listener can index
            // both arrays with frameIndex.
            this.frameImages = new Image[this.frames.length];
            int i = 0;
            for (ImageData d : this.frames) {
                this.frameImages[i++] = new Image(parent.getDisplay(), d);
            }
        }

        // Loading runs on its own thread, so downloads do not block construction.
        Thread t = new Thread(new BannerLoaderTask(this), "BannerLoader");
        t.start();

        // The canvas is sized to the upgrade banner image.
        setSize(this.upgradeBanner.getBounds().width,
                this.upgradeBanner.getBounds().height);
        addPaintListener(new BannerPaintListener(this, parent));
        addMouseListener(this);

        // Started in every case; it only posts repaints while the state is CHECK or WAIT.
        new BannerRedrawThread(this).start();
    }

    public final void mouseDoubleClick(MouseEvent e) {
        // do nothing
    }

    public final void mouseDown(MouseEvent e) {
        // do nothing
    }

    /**
     * Runs the pairing request and the page opening on a new thread, which keeps the UI thread
     * free.
     */
    public static void openPremiumPage() {
        GetPremiumThread getPremium = new GetPremiumThread();
        getPremium.start();
    }

    public final void showWaiting() {
        // The state is set at once, but the repaint is posted through the display, so this can be
        // called from a non-UI thread.
        this.state = BannerState.WAIT;
        Display.getDefault().asyncExec(
                new BannerRedrawOnceTask(this));
    }

    /**
     * Clicks act on release: FREE opens the premium page, PREMIUM opens the management URL and
     * WAIT returns to FREE. Other states ignore the click.
     */
    public final void mouseUp(MouseEvent e) {
        if (this.state == BannerState.FREE) {
            openPremiumPage();
        } else if (this.state == BannerState.PREMIUM) {
            AboutDialog.openExternal(ConfigurationManager.getInstance()
                    .getManagementUrl());
        } else if (this.state == BannerState.WAIT) {
            this.state = BannerState.FREE;
            redraw();
        }
    }

}
