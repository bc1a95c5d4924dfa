/*
 * Posted to the UI thread by showCheckingAccount. It disables the control button and connect item,
 * shows the check-account text in the tooltip and the red label, and starts flashing.
 */
package drarania;

import org.eclipse.swt.graphics.Color;

final class ShowCheckAccountState implements Runnable {

    private ConnectionController owner;

    ShowCheckAccountState(ConnectionController c) {
        this.owner = c;
    }

    public final void run() {
        this.owner.setNoControl();
        String message = Drarania.getUiContext().getStrings().getStateText(
                "state.checkaccount");
        this.owner.trayItem.setToolTipText(message);
        this.owner.statusLabel.setText(message);
        this.owner.statusLabel.setForeground(new Color(this.owner.shell
                .getDisplay(), ConnectionController.getRedColor()));
        // startFlasher is a no-op when a flasher thread is already set.
        this.owner.startFlasher();
    }
}
