/*
 * Reads management lines for one pending command and decides, line by line, when that command's
 * response has ended. Lines starting with ">" go to the connection's realtime handler. SUCCESS:
 * and ERROR: lines are logged when a reply is expected. In multi-line mode, other lines are
 * collected until "END", then passed to handleLines, which subclasses override. An unexpected line
 * is logged and ends the read.
 */
package drarania.connection;

import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;

import drarania.Drarania;

abstract class ControlResponseHandler
{

    /**
     * When true, the response is a block ended by "END", and SUCCESS:, ERROR: or realtime lines do
     * not end it.
     */
    private boolean multiLine;
    /**
     * When false, a SUCCESS: or ERROR: line is treated as unexpected: it is logged and ends the
     * read.
     */
    private boolean expectingReply;
    private ManagementClient connection;

    public ControlResponseHandler(ManagementClient connection, boolean expectingReply, boolean multiLine) {
        this.connection = connection;
        this.multiLine = multiLine;
        this.expectingReply = expectingReply;
    }

    abstract String getKind();

    // Reads management lines until the response for this handler is complete.
    final void readResponses(LineNumberReader reader) throws IOException
    {
        // The buffer exists only in multi-line mode, and only the multiLine branch below touches
        // it.
        ArrayList lines = multiLine ? new ArrayList() : null;
        String line;
        while ((line = reader.readLine()) != null) {
            boolean finished;
            if (line.startsWith(">")) {
                connection.handleRealtimeMessage(line);
                // Only a handler with neither flag set stops here: DiscardHandler (false, false)
                // returns after one realtime line.
                finished = !expectingReply && !multiLine;
            } else if (line.startsWith("SUCCESS:")) {
                if (!expectingReply) {
                    Drarania.getLogger().log("Unexpected message: " + line + ": clear finished-flag and try to ignore");
                    finished = true;
                } else {
                    logCommand(line);
                    finished = !multiLine;
                }
            } else if (line.startsWith("ERROR:")) {
                if (!expectingReply) {
                    Drarania.getLogger().log("Unexpected message: " + line + ": clear finished-flag and try to ignore");
                    finished = true;
                } else {
                    logCommand(line);
                    finished = !multiLine;
                }
            } else if (multiLine) {
                if (line.equals("END")) {
                    handleLines(lines);
                    finished = true;
                } else {
                    lines.add(line);
                    finished = false;
                }
            } else {
                Drarania.getLogger().log("Unexpected message: " + line + ": clear finished-flag and try to ignore");
                finished = true;
            }
            // End of stream also leaves the loop, but then handleLines is never called with a
            // partly collected block.
            if (finished) {
                break;
            }
        }
    }

    private static void logCommand(String line)
    {
        Drarania.getLogger().log("ctldt: cmd: " + line);
    }

    /**
     * By default each collected line is only logged.
     */
    protected void handleLines(ArrayList lines)
    {
        for (String line : (ArrayList<String>) lines)
            {
                Drarania.getLogger().log("ctldt: cmd: " + line);
            }

    }
}
