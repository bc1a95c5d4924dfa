/*
 * Runs the canvas's loadBanners on its own thread, so banner downloads stay off the UI thread.
 */
package drarania;

final class BannerLoaderTask implements Runnable {

    private PremiumBannerCanvas banner;

    BannerLoaderTask(PremiumBannerCanvas b) {
        this.banner = b;
    }

    public final void run() {
        this.banner.loadBanners();
    }
}
