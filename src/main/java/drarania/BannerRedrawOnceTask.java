/*
 * Posted to the UI thread by showWaiting, so the new WAIT state is painted once.
 */
package drarania;

final class BannerRedrawOnceTask implements Runnable {

    private PremiumBannerCanvas banner;

    BannerRedrawOnceTask(PremiumBannerCanvas b) {
        this.banner = b;
    }

    public final void run() {
        this.banner.redraw();
    }
}
