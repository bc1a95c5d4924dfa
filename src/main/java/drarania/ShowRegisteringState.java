/*
 * Posted to the UI thread by showRegistering. setNoControl disables the button and connect item,
 * the registering text goes to the tray tooltip and the red status label, and flashing starts.
 */
package drarania;

import org.eclipse.swt.graphics.Color;

final class ShowRegisteringState implements Runnable {

    private ConnectionController owner;

    ShowRegisteringState(ConnectionController c) {
        this.owner = c;
    }

    public final void run() {
        this.owner.setNoControl();
        String message = Drarania.getUiContext().getStrings().getStateText(
                "state.registering");
        this.owner.trayItem.setToolTipText(message);
        this.owner.statusLabel.setText(message);
        this.owner.statusLabel.setForeground(new Color(this.owner.shell
                .getDisplay(), ConnectionController.getRedColor()));
        // startFlasher is a no-op when a flasher thread is already set.
        this.owner.startFlasher();
    }
}
