package drarania;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;

final class PopupTooltip implements Runnable {
    private String message;
    private String text;
    final int durationSeconds;

    /**
     * Creates a tray tooltip popup.
     *
     * @param message     the tooltip message to display
     * @param text        the text to display
     * @param durationSec the time in seconds before killing the tooltip
     */
    PopupTooltip(String message, String text, int durationSec) {
        this.message = message;
        this.text = text;
        this.durationSeconds = durationSec;
    }

    /**
     * A ToolTip needs a parent shell, so a 1x1 shell at 0,0 hosts it. TooltipCloser closes that
     * shell later.
     */
    public final void run() {
        Display display;
        Shell popupShell;

        display = Drarania.getMainShell().getDisplay();
        popupShell = new Shell(display, SWT.NONE);
        ToolTip tip = new ToolTip(popupShell, SWT.BALLOON | SWT.ICON_INFORMATION);
        tip.setMessage(message);
        tip.setText(text);
        // Attaching the tip to the tray item makes the balloon show from the tray icon.
        Drarania.getTrayItem().setToolTip(tip);
        tip.setVisible(true);
        popupShell.setBounds(0, 0, 1, 1);
        popupShell.open();

        final TooltipHideThread hideThread =
                new TooltipHideThread(this, tip, popupShell);
        // The wait runs on its own thread so the UI thread is not blocked for the whole duration.
        hideThread.start();
    }


}
