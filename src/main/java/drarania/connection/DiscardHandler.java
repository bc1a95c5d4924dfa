/*
 * Stops after whichever single line arrives first; asking for its kind throws.
 */
package drarania.connection;

final class DiscardHandler extends ControlResponseHandler
{

    DiscardHandler(ManagementClient connection)
    {
        super(connection, false, false);
    }

    @Override
    final String getKind()  {
        throw new UnsupportedOperationException();
    }
}
