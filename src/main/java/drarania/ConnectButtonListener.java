package drarania;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import drarania.util.events.ConnectRequest;

/**
 * Passes a connect-button press to the connection manager.
 */
final class ConnectButtonListener implements Listener {
    private MainWindow window;

    ConnectButtonListener(MainWindow mainTop) {
        this.window = mainTop;
    }

    /**
     * Logs a ConnectRequest, then passes the press to the connection manager through
     * connectNow.
     */
    public final void handleEvent(Event e) {
        MainWindow.eventLog.log(new ConnectRequest());
        MainWindow.connectNow();

        return;
    }
}
