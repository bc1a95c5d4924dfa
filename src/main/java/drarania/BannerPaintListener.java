/*
 * Paints the banner canvas from its shared fields. While loading is set, or in the CHECK or WAIT
 * state, it draws the checking or waiting background plus the next spinner frame, centred
 * horizontally 5 pixels from the top. In the other states it draws only the background image for
 * that state. Each paint moves frameIndex on and wraps it to zero, so the redraw thread's repeated
 * redraws animate the spinner.
 */
package drarania;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Composite;

final class BannerPaintListener implements PaintListener {

    private Composite parent;

    private PremiumBannerCanvas banner;

    BannerPaintListener(PremiumBannerCanvas b, Composite c) {
        this.banner = b;
        this.parent = c;
    }

    public final void paintControl(PaintEvent e) {

        // While banners load, the checking image is drawn whatever the state, and the return skips
        // the state branches.
        if (this.banner.loading) {
            e.gc.drawImage(this.banner.checkingBanner, 0, 0);

            // draw animated spinning thingy
            if (this.banner.frames != null) {
                // The canvas constructor builds frames and frameImages in step, so one index gives
                // both the width data and the image to draw.
                ImageData source = this.banner.frames[this.banner.frameIndex];
                Image img = this.banner.frameImages[this.banner.frameIndex];
                this.banner.frameIndex++;
                if (this.banner.frameIndex >= this.banner.frames.length) {
                    this.banner.frameIndex = 0;
                }
                // Centring example: a 300-pixel-wide canvas and a 40-pixel frame give x = 150 - 20
                // = 130.
                e.gc
                        .drawImage(img, this.banner.getBounds().width / 2
                                - source.width / 2, 5);
            }
            return;
        }
        // UNPAIRED shares the upgrade image with FREE, and setAccountType already maps UNPAIRED
        // accounts to FREE.
        if (this.banner.state == BannerState.FREE) {
            e.gc.drawImage(this.banner.upgradeBanner, 0, 0);
        } else if (this.banner.state == BannerState.PREMIUM) {
            e.gc.drawImage(this.banner.premiumBanner, 0, 0);
        } else if (this.banner.state == BannerState.UNPAIRED) {
            e.gc.drawImage(this.banner.upgradeBanner, 0, 0);
        } else if (this.banner.state == BannerState.UPGRADEABLE) {
            e.gc.drawImage(this.banner.mobileBanner, 0, 0);            
        } else if (this.banner.state == BannerState.CHECK) {
            e.gc.drawImage(this.banner.checkingBanner, 0, 0);

            // draw animated spinning thingy
            if (this.banner.frames != null) {
                ImageData source = this.banner.frames[this.banner.frameIndex];
                Image img = this.banner.frameImages[this.banner.frameIndex];
                this.banner.frameIndex++;
                if (this.banner.frameIndex >= this.banner.frames.length) {
                    this.banner.frameIndex = 0;
                }
                e.gc
                        .drawImage(img, this.banner.getBounds().width / 2
                                - source.width / 2, 5);
            }

        } else if (this.banner.state == BannerState.WAIT) {
            // WAIT uses the waiting background but the same spinner frames and index as CHECK.
            e.gc.drawImage(this.banner.waitingBanner, 0, 0);

            // draw animated spinning thingy
            if (this.banner.frames != null) {
                ImageData source = this.banner.frames[this.banner.frameIndex];
                Image img = this.banner.frameImages[this.banner.frameIndex];
                this.banner.frameIndex++;
                if (this.banner.frameIndex >= this.banner.frames.length) {
                    this.banner.frameIndex = 0;
                }
                e.gc
                        .drawImage(img, this.banner.getBounds().width / 2
                                - source.width / 2, 5);
            }
        }

    }
}
