/*
 * Returns the version set through setVersionOverride while it is non-null, and the built-in
 * default otherwise; setting null clears the override.
 */
package drarania;

public final class AppVersion extends AppBase {

	// version reported instead of the built-in one when set
	private static String versionOverride = null;
	
	public static void setVersionOverride(String version) {
		versionOverride = version;
	}
	
	public static String getVersion(){
		
		if (versionOverride != null) {
			return versionOverride;
		}
		
		return "2.9.14";
	}
	
	public static String getDefaultVersion() {
		return "2.9.14";
	}
	
	public static boolean hasVersionOverride() {
		return (versionOverride != null);
	}
}
