package drarania;

/**
 * Base class of the application's classes; holds the URLs used to find a system proxy.
 */
public class AppBase {
	/** Tried by the start-up proxy pre-test. */
	public static final String[] targetUrls = {
			"https://latest.updates.example/v2",
			"http://update.provider.example/ip.php" };

	/** Tried by the automatic proxy detection. */
	public static final String[] testUrls = {
			"http://www.examplevpn.example",
			"http://update.provider.example/ip.php" };
}
