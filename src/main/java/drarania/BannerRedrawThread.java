/*
 * Background loop that posts a canvas redraw to the UI thread about every 62 ms while the banner
 * is in WAIT or CHECK, which drives the spinner animation.
 */
package drarania;

import org.eclipse.swt.widgets.Display;

final class BannerRedrawThread extends Thread {

    final PremiumBannerCanvas banner;
    
    BannerRedrawThread(PremiumBannerCanvas b) {
        this.banner = b;
    }

    @Override
    public final void run() {
        while (true) {
            try {
                // An interrupt is only printed; the loop carries on and never exits.
                sleep(62);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }

            if (this.banner.state == BannerState.WAIT
                    || this.banner.state == BannerState.CHECK) {
                Display.getDefault().asyncExec(new BannerRedrawTask(this));
            }
        }
    }

}
