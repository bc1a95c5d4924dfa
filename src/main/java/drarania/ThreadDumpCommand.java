/*
 * Answers the threads command by writing a stack dump of every live thread to the caller's stream.
 */
package drarania;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Map;

import core.Command;

/**
 * Prints a dump of all threads running in the Drarania process.
 */
final class ThreadDumpCommand implements Command {
	
	public final int execute(OutputStream os, Object[] arguments) {
		// Autoflush is on and the writer is never closed, so the caller's stream stays open.
		PrintWriter writer = new PrintWriter(os, true);
		
		String text = "dumping currently active threads:\r\n";
		Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
		for (Thread thread : traces.keySet()) {
			// Each thread gets a name and id line, one CRLF line per frame or <empty>, then a
			// blank line.
			text += "thread : " + thread.getName() + ", id : " + thread.getId() + "\r\n";

			StackTraceElement[] stackTrace = traces.get(thread);
			if (stackTrace.length == 0) {
				text +="\t<empty>\r\n";
			} else {
				for (int j=0; j<stackTrace.length; j++) {
					text +="\tat " + stackTrace[j].toString() + "\r\n";
				}
			}
			text +="\r\n";
		}
		
		writer.print(text);
		writer.flush();

		return 1;
	}

	public String doc() {
		return "dump currently running threads - no arguments required";
	}

	public String getCommandString() {
		return "threads";
	}

	public Class[] getArgumentTypes() {
		return null;
	}
}
