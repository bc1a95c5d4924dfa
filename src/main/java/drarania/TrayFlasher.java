package drarania;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;

/**
 * Main UI flashing thread, this shows the tray flashing between the correct
 * connection and connecting images.
 */
final class TrayFlasher extends Thread {

    /**
     * The images shown alternately while flashing.
     */
    private Image connectedImage;

    private Image connectingImage;

    final ConnectionController owner;

    TrayFlasher(ConnectionController c) {
        this.owner = c;
    }

    /**
     * Alternates the connected and connecting images every 700 ms until the
     * thread is interrupted.
     */
    @Override
    public final void run() {

        // set session in map
        Drarania.getSessions().put("flasher", this);

        // get images and interleave
        this.connectedImage = Drarania.getUiContext().getImage("sf.connected");
        this.connectingImage = Drarania.getUiContext().getImage("sf.connecting");

        ConnectionController.log.info("Entering tray_flasher");

        // The flag is checked on each pass, and an interrupt during either sleep breaks out.
        // stopFlasher therefore takes effect within one 700 ms step. A full cycle takes 1.4 s.
        while (!this.isInterrupted()) {

            // show connected image, sleep, show connecting image, sleep
            flashImage(this.connectedImage);
            try {
                sleep(700);
            } catch (InterruptedException ie) {
                break;
            }
            flashImage(this.connectingImage);
            try {
                sleep(700);
            } catch (InterruptedException ie) {
                break;
            }
        }

        // exit handling statement
        ConnectionController.log.info("Leaving tray_flasher");
        // Clears the owner's reference so startFlasher can start a fresh thread.
        this.owner.flasher = null;
    }

    /**
     * Posts the image to the tray on the UI thread.
     */
    private void flashImage(Image image) {

        try {
            // Tray widgets may only be changed on the UI thread, so each frame is posted there.
            this.owner.shell.getDisplay().asyncExec(
                    new TrayImageUpdater(this, image));
        } catch (SWTException swte) {
            ConnectionController.log.error(
                    "SWTException running async thread, expect display was disposed.",
                    swte);
        }
    }
}
