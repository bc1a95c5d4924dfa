/*
 * Handles a single-line reply: the first SUCCESS: or ERROR: line is logged and ends the read; the
 * caller supplies the kind.
 */
package drarania.connection;

final class TaggedResponseHandler extends ControlResponseHandler
{

    private String kind;

    TaggedResponseHandler(ManagementClient connection, String kind)
    {
        super(connection, true, false);
        this.kind = kind;
    }

    @Override
    public final String getKind()
    {
        return kind;
    }
}
