/*
 * Logs the press and calls PremiumBannerCanvas.openPremiumPage on a separate thread, leaving the
 * UI thread free.
 */
package drarania.config;

import drarania.PremiumBannerCanvas;

final class UpgradeThread extends Thread {
	
	UpgradeThread() { }
	
	@Override
	public final void run() {
		/* Exec openPremiumPage() and return. */
		FilterTab.LOG.logMessage("Upgrade pressed");
		PremiumBannerCanvas.openPremiumPage();
	}
}
