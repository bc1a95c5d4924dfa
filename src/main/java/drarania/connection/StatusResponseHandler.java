/*
 * Collects a block up to "END" without expecting a SUCCESS:/ERROR: reply, then hands the whole
 * list to this handler's own StatusParser.
 */
package drarania.connection;

import java.util.ArrayList;

import drarania.util.StatusParser;

final class StatusResponseHandler extends ControlResponseHandler
{

    private StatusParser lineSink;

    StatusResponseHandler(ManagementClient connection)
    {
        super(connection, false, true);
        lineSink = new StatusParser();
    }

    @Override
    final String getKind()
    {
        return "status";
    }

    @Override
    protected final void handleLines(ArrayList lines)
    {
        lineSink.parse(lines);
    }
}
