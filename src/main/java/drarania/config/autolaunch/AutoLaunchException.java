package drarania.config.autolaunch;

/**
 * Launch at login could not be read or changed.
 */
public final class AutoLaunchException extends Exception {

	private static final long serialVersionUID = 1L;

	public AutoLaunchException(String message) {
		super(message);
	}

	public AutoLaunchException(String message, Throwable cause) {
		super(message, cause);
	}
}
