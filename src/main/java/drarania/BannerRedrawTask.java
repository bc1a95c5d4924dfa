/*
 * Repaints the redraw thread's canvas; BannerRedrawThread posts it to the UI thread on each tick.
 */
package drarania;

final class BannerRedrawTask implements Runnable {

    private BannerRedrawThread refresher;

    BannerRedrawTask(BannerRedrawThread br) {
        this.refresher = br;
    }

    public final void run() {
        this.refresher.banner.redraw();
    }
}
