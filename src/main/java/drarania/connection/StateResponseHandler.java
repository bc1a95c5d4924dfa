/*
 * Collects a block up to "END" without expecting a SUCCESS:/ERROR: reply, then passes each line,
 * in order, to the client's handleStateLine.
 */
package drarania.connection;

import java.util.ArrayList;

final class StateResponseHandler extends ControlResponseHandler
{

    private ManagementClient client;

    StateResponseHandler(ManagementClient c)
    {
        super(c, false, true);
        client = c;
    }

    @Override
    public final String getKind()
    {
        return "state";
    }

    @Override
    protected final void handleLines(ArrayList lines)
    {
        for (String line : (ArrayList<String>) lines)
            client.handleStateLine(line);

    }
}
