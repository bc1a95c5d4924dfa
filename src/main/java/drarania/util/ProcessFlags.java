package drarania.util;

/**
 * Process-wide switches set from the command line.
 */
public class ProcessFlags {

  private static boolean noCreateHome = false;

  public static void setNoCreateHome(boolean value) {
    noCreateHome = value;
  }

  /**
   * True when the app data folder must not be created (--dont-create-home).
   */
  public static boolean isNoCreateHome() {
    return noCreateHome;
  }
}
