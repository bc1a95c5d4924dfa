package drarania;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;

final class TooltipHideThread extends Thread {
    final ToolTip tip;
    final Shell popupShell;
    private PopupTooltip owner;

    /**
     * Constructor for a tray tooltip.
     *
     * @param tip        Private reference to the tooltip to hide later.
     * @param popupShell Shell hosting the tooltip.
     */
    TooltipHideThread(PopupTooltip popupTooltip, ToolTip tip,
                      Shell popupShell) {
        this.owner = popupTooltip;
        this.tip = tip;
        this.popupShell = popupShell;
    }

    @Override
    public final void run() {
        try {
            // The duration is in seconds, e.g. 5 becomes 5000 ms. An interrupt only logs, and the
            // tip is then hidden early.
            Thread.sleep(owner.durationSeconds * 1000);
        } catch (InterruptedException e) {
            MainWindow.log.warn("Interrupted waiting to hide popup", e);
        }

        // This thread is not the UI thread, so closing is posted back with asyncExec; widgets may
        // only be touched on the UI thread.
        Display.getDefault().asyncExec(new TooltipCloser(this));
    }
}
