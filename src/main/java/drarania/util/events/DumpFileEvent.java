package drarania.util.events;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Event carrying the diagnostic dump that a crashed run left behind.
 */
public final class DumpFileEvent extends LogEvent {

    private final File dumpFile;

    public DumpFileEvent(final File dumpFile) {
        super();
        this.dumpFile = dumpFile;
        setAttribute("file", dumpFile.getAbsolutePath());
    }

    /**
     * Reads the dump into the event; the caller deletes the file after logging.
     */
    @Override
    public final void prepare() {
        super.prepare();
        try {
            setAttribute("dump", new String(Files.readAllBytes(dumpFile.toPath()), "UTF-8"));
        } catch (IOException e) {
            setAttribute("dump", "unreadable: " + e.getMessage());
        }
    }

    @Override
    public final String getEventName() {
        return "DIAGNOSTIC-DUMP";
    }

}
