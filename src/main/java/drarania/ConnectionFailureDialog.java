package drarania;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

import drarania.util.i18n.Localizer;

/**
 * Represents a dialog informing the user of a connection failure.
 */
final class ConnectionFailureDialog implements Runnable {

    /**
     * Specifies whether we should offer the user a diagnostic
     * dialog with the message.
     */
    private boolean offerDiagnostic;

    /**
     * i18n message key to use.
     */
    private String messageKey;

    /**
     * Details to display to the user.
     */
    private String details;

    private MainWindow window;

    ConnectionFailureDialog(MainWindow mainTop, boolean offerDiagnosticMsg,
                            String i18nMessageKey, String details) {
        this.window = mainTop;
        this.offerDiagnostic = offerDiagnosticMsg;
        this.messageKey = i18nMessageKey;
        this.details = details;
    }

    /**
     * Runs on the UI thread, queued by setErrorState. The window is restored first so the modal
     * box has a visible parent.
     */
    public final void run() {
        int style, res;
        MainWindow.log.info("Setting state to disconnected");
        window.restoreWindow();

        style = SWT.APPLICATION_MODAL;
        // Yes and No appear only when a diagnostic is offered; otherwise there is a single OK.
        if (offerDiagnostic) style |= SWT.YES | SWT.NO;
        else style |= SWT.OK;
        MainWindow.messageBox = new MessageBox(window.shell,
                SWT.ICON_ERROR | style);
        // Stays true while open() blocks, so WindowShellListener refuses to iconify the window
        // under the box.
        window.dialogOpen = true;
        MainWindow.messageBox.setText("Connection Failure");
        String msg = Localizer.getInstance().translate(messageKey);
        msg += "\n\n" + details;
        if (offerDiagnostic) {
            msg += "\n\n";
            msg += Localizer.getInstance().translate("diagnostic.offer");
        }
        MainWindow.messageBox.setMessage(msg);
        res = MainWindow.messageBox.open();
        window.dialogOpen = false;
        // The diagnostic dialog opens only after Yes, and only when it was offered.
        if (res == SWT.YES && offerDiagnostic)
            (new DiagnosticDialog(false)).open();
    }
}
