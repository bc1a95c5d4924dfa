package drarania.config.autolaunch;

/**
 * Asked once, on the first start, whether the program should launch at login.
 */
public interface AutolaunchCallback {
	public boolean askAutolaunch();
}
