package core;

import java.io.OutputStream;

/**
 * A command of the local console ({@link CoreService}).
 */
public interface Command {

	/**
	 * Runs the command, writing its output to the stream. The arguments are converted to
	 * {@link #getArgumentTypes()}, or null when the line gave none.
	 */
	int execute(OutputStream stream, Object[] args);

	/** One line of help text. */
	String doc();

	/** The word that invokes the command. */
	String getCommandString();

	/** The types of the arguments, or null when the command takes none. */
	Class[] getArgumentTypes();
}
