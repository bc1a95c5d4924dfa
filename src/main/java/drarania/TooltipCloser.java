/*
 * Runs on the UI thread after the popup delay to hide the tooltip, detach it from the tray item
 * and close its shell.
 */
package drarania;

/**
 * Simple invoker to close a tray popup.
 */
final class TooltipCloser implements Runnable {
    private TooltipHideThread thread;

    TooltipCloser(TooltipHideThread hideThread) {
        this.thread = hideThread;
    }

    public final void run() {
        thread.tip.setVisible(false);
        Drarania.getTrayItem().setToolTip(null);
        thread.popupShell.close();
    }
}
