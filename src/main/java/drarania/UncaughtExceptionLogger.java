/*
 * Last-chance handler for uncaught exceptions: it logs the failure when a logger exists, writes
 * the stack trace to diagnostic.dump in the home directory, and exits with status 2.
 */
package drarania;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

final class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {

	@Override
	public void uncaughtException(final Thread thread, final Throwable e) {
		// Drarania.logger can be null here, so both log calls are guarded.
		if (Drarania.logger != null) {
			Drarania.logger.error("Handling uncaught exception in thread "
							+ thread.getName() + ", exception of type "
							+ e.getClass().getCanonicalName()
							+ " with message: " + e.getMessage(), e);
		}
		
		final File file =
				new File(Drarania.getHomeDir()
						+ System.getProperty("file.separator")
						+ "diagnostic.dump");
		
		PrintWriter writer;
		try {
			// PrintWriter(File) truncates an existing dump, so only the latest crash is kept.
			writer = new PrintWriter(file);
			writer.println(formatStackTrace(e));
			writer.close();
		} catch (final FileNotFoundException e1) {
			if (Drarania.logger != null) {
				Drarania.logger.error("Error writing crash dump file: ", e1);
			}
		}
		// The process exits with 2 whether or not the dump was written.
		System.exit(2);
	}
	
	private static String formatStackTrace(final Throwable e) {
		StringWriter writer = null;
		PrintWriter printWriter = null;
		try {
			writer = new StringWriter();
			printWriter = new PrintWriter(writer);
			e.printStackTrace(printWriter);

			return writer.toString();
		} finally {
			// StringWriter.close declares IOException, hence the catch; the trace string was
			// already taken before closing.
			try {
				if (printWriter != null) {
					printWriter.close();
				}
				if (writer != null) {
					writer.close();
				}
			} catch (final IOException e1) {
				// Ignore
			}
		}
	}
}
