/*
 * Runs on the UI thread for each TrayFlasher tick and sets the owner's tray icon to the given
 * image.
 */
package drarania;

import org.eclipse.swt.graphics.Image;

final class TrayImageUpdater implements Runnable {

    private Image image;

    private TrayFlasher flasher;

    TrayImageUpdater(TrayFlasher f, Image i) {
        this.flasher = f;
        this.image = i;
    }

    public final void run() {
        // A null image is skipped, so the icon stays as it was.
        if (this.image != null) {
            this.flasher.owner.trayItem.setImage(this.image);
        }
    }
}
