/*
 * Posted to the UI thread by the controller's constructor. It disables the control button and
 * connect item, shows the check-account text in the tray tooltip and the red status label, and
 * starts flashing.
 */
package drarania;

import org.eclipse.swt.graphics.Color;

final class ShowCheckAccountOnStart implements Runnable {

    private ConnectionController owner;

    ShowCheckAccountOnStart(ConnectionController c) {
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
        // startFlasher returns early when a flasher is already set, so repeated posts never start
        // a second one.
        this.owner.startFlasher();        
    }
}
