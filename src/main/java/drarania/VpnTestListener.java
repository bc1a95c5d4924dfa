/*
 * Premium users get the VPN test page launched through AboutDialog.openExternal; everyone else is
 * sent to the premium page instead.
 */
package drarania;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;


final class VpnTestListener extends SelectionAdapter {

	@Override
	public void widgetSelected(final SelectionEvent e) {
		if (Drarania.getTrayMenu().isPremium()) {
			Drarania.getLogger().info("VPN Test handler called");

			AboutDialog.openExternal("http://vpntest.examplevpn.example");
		} else {
			PremiumBannerCanvas.openPremiumPage();
		}

	}

}
