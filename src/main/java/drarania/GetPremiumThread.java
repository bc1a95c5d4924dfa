/*
 * Runs the get-premium action off the UI thread. It starts the upgrade polling, asks the web API
 * for a pairing URL and opens that URL externally. If the request fails with an I/O, request or
 * response error, the configured management page opens instead.
 */
package drarania;

import java.io.IOException;

import drarania.config.ConfigurationManager;
import drarania.webapi.DraraniaWebApiV2;
import drarania.webapi.errors.RequestException;
import drarania.webapi.errors.ResponseException;

final class GetPremiumThread extends Thread {

    @Override
    public final void run() {

        try {
            // Called before the pairing request, so it runs even when that request then fails.
            Drarania.getTrayMenu().startPremiumUpgrade();

            PremiumBannerCanvas.log.info("Get premium clicked");
            DraraniaWebApiV2 api = DraraniaWebApiV2.getInstance();
            PremiumBannerCanvas.log.info("Getting pairing URL");
            String url = api.startPairing();
            AboutDialog.openExternal(url);
        } catch (IOException ioe) {
            PremiumBannerCanvas.log.error("Error getting pairing URL", ioe);
            AboutDialog.openExternal(ConfigurationManager.getInstance()
                    .getManagementUrl());
        } catch (ResponseException re) {
            PremiumBannerCanvas.log.error("Error getting pairing URL", re);
            AboutDialog.openExternal(ConfigurationManager.getInstance()
                    .getManagementUrl());
        } catch (RequestException rq) {
            PremiumBannerCanvas.log.error("Error getting pairing URL", rq);
            AboutDialog.openExternal(ConfigurationManager.getInstance()
                    .getManagementUrl());
        }
    }
}
