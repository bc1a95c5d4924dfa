/*
 * Keeps a single file log of events in the application data folder and fans each event out to
 * registered listeners. log prepares and dispatches the event, writes its text as one line,
 * notifies listeners in registration order, then resets LogEvent's shared state.
 */
package drarania.util.events;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import drarania.util.Environment;
import drarania.util.FileLog;
import drarania.util.LogShutdownHook;

public final class EventLogger extends FileLog {
    private static EventLogger instance = new EventLogger("events.log");

    /**
     * The copy-on-write list lets listeners be added from other threads while log is iterating
     * over it.
     */
    private final List<LoggingListener> listeners = new CopyOnWriteArrayList<LoggingListener>();
    
    public static EventLogger getInstance() {
        return instance;
    }
    
    private EventLogger (String filename) {
        super();
        flushOnWrite = true;     /* Make sure we don't miss anything due to abend */
        timestamped = false;
        consoleOutput = false;
        errorOutput = false;
        String filePath = Environment.getAppDataPath() + System.getProperty("file.separator") + filename;
        // If opening fails, only the stack trace is printed and the logger is still created.
        try {
            this.open(filePath);
        } catch (IOException e) {
            /* We could log to stderr, but we don't want Drarania to fail because
             * some arb. logging can't be started...
             */
            e.printStackTrace();
        }
        
        /* Register shutdown hook */
        Runtime.getRuntime().addShutdownHook(new LogShutdownHook(this));
    }

    public final void addListener(final LoggingListener listener) {
        listeners.add(listener);
    }

    public final void post(final LogEvent event) {
        log(event);
    }

    public final void log(final LogEvent event) {
        log(event, true);
    }

    public final void log(final LogEvent event, final boolean authorize) {
        event.prepare();
        event.dispatch(authorize);
        writeLine(event.toString());
        for (LoggingListener listener : listeners) {
            listener.onEvent(event);
        }
        // reset runs after the listeners, so each listener sees the event before the static reset.
        LogEvent.reset();
    }
}
