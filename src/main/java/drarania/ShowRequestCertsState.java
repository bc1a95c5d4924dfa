/*
 * Posted to the UI thread by showRequestingCerts. It disables the button and connect item, shows
 * the request-certs text in the tooltip and the red label, and starts flashing.
 */
package drarania;

import org.eclipse.swt.graphics.Color;

final class ShowRequestCertsState implements Runnable {

    private ConnectionController owner;

    ShowRequestCertsState(ConnectionController c) {
        this.owner = c;
    }

    public final void run() {
        this.owner.setNoControl();
        String message = Drarania.getUiContext().getStrings().getStateText(
                "state.requestcerts");
        this.owner.trayItem.setToolTipText(message);
        this.owner.statusLabel.setText(message);
        this.owner.statusLabel.setForeground(new Color(this.owner.shell
                .getDisplay(), ConnectionController.getRedColor()));
        // startFlasher is a no-op when a flasher thread is already set.
        this.owner.startFlasher();
    }
}
