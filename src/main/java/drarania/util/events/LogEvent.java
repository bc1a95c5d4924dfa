package drarania.util.events;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An event for the event log: a name and attributes. Before it is written the event is prepared
 * (time, and milliseconds since the previous logged event) and dispatched (by default nowhere).
 */
public abstract class LogEvent {

    /** The time the previous event was logged. */
    private static long lastLogged = System.currentTimeMillis();

    /** The event attributes, in the order they were set. */
    protected Map attributes;

    private String time = null;

    public LogEvent() {
        this.attributes = new LinkedHashMap();
    }

    public LogEvent(final Map attributes) {
        this.attributes = new LinkedHashMap(attributes);
    }

    public abstract String getEventName();

    public final Map getAttributes() {
        return attributes;
    }

    protected final void setAttribute(final String name, final Object value) {
        attributes.put(name, value);
    }

    public final void addAttribute(final String name, final String value) {
        setAttribute(name, value);
    }

    /**
     * Stamps the event just before it is logged.
     */
    public void prepare() {
        long now = System.currentTimeMillis();
        time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(now));
        setAttribute("sinceLast", now - lastLogged);
    }

    /**
     * Sends the event on; events that go nowhere but the log keep this.
     */
    public void dispatch(final boolean authorize) {
    }

    /**
     * Starts the count for the next event's "sinceLast".
     */
    public static void reset() {
        lastLogged = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        if (time != null) {
            str.append(time).append(' ');
        }
        str.append(getEventName());
        for (Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            str.append(' ').append(e.getKey()).append('=').append(e.getValue());
        }
        return str.toString();
    }
}
