/*
 * Answers the version command by writing a fixed version string to the caller's stream.
 */
package drarania;

import java.io.OutputStream;
import java.io.PrintWriter;

import core.Command;

/**
 * Answer to the request of getting the client's version.
 *
 */
final class VersionCommand implements Command {

	public int execute(final OutputStream stream, final Object[] args) {
		final PrintWriter writer = new PrintWriter(stream, true);
		writer.print("2.9.14");
		// Autoflush only acts on println, so print needs an explicit flush; the writer is not
		// closed, which leaves the caller's stream open.
		writer.flush();
		return 1;
	}

	public String doc() {
		return "Request the version of the client.";
	}

	public String getCommandString() {
		return "version";
	}

	@Override
	public Class[] getArgumentTypes() {
		return null;
	}
}
