/*
 * Copies a process's standard output into the application log, line by line, until end of stream.
 * Decoration is turned off for each write so the lines appear as raw output, then turned back on.
 */
package drarania.connection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import drarania.Drarania;

public final class ProcessOutputReader extends Thread {
	private final Process process;

	public ProcessOutputReader(String name, Process process) {
		super(name);
		this.process = process;
	}

	@Override
	public final void run() {
		if (this.process == null) {
			return;
		}
		InputStreamReader inputStreamReader = new InputStreamReader(this.process.getInputStream());
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		String line = "";
		// line starts as "" so the loop runs at least once; a null from readLine logs "output
		// drained" and ends it.
		while (line != null) {
			try {
				if ((line = bufferedReader.readLine()) != null) {
					Drarania.getLogger().setDecorated(false);
					Drarania.getLogger().write(line);
					Drarania.getLogger().setDecorated(true);
				} else {
					Drarania.getLogger().info("output drained");
				}
			} catch (IOException e) {
				// A read error ends the thread after the stack trace is printed.
				e.printStackTrace();
				return;
			}
		}
	}
}
