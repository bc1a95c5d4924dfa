package drarania.util;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

/**
 * The process working directory through the C library, so that child processes started after
 * chdir run in the new directory.
 */
public final class POSIX {

	private interface CLibrary extends Library {
		CLibrary INSTANCE = Native.load(Platform.C_LIBRARY_NAME, CLibrary.class);

		Pointer getcwd(byte[] buffer, long size);

		int chdir(String path);
	}

	private POSIX() {
	}

	/** The current working directory of the process, or null if it cannot be read. */
	public static String getcwd() {
		byte[] buffer = new byte[4096];
		if (CLibrary.INSTANCE.getcwd(buffer, buffer.length) == null) {
			return null;
		}
		return Native.toString(buffer);
	}

	/** Changes the working directory of the process; 0 on success, -1 on failure. */
	public static int chdir(String path) {
		return CLibrary.INSTANCE.chdir(path);
	}
}
