/*
 * Derives platform-specific paths, identity strings and diagnostic text from system properties,
 * environment variables and external commands. Almost every method branches on the code from
 * getOsType (0, 1 or 2) and returns null, or adds nothing, for codes without a case. The
 * diagnostic methods run shell commands through runCommand and join their output under headings;
 * getDiagnosticsDump includes getNetworkState, which in turn appends getDnsState. Certificate
 * files sit under the app-data path, with their folder created on demand.
 */
package drarania.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.StringTokenizer;

import drarania.AppBase;
import drarania.AppVersion;
import drarania.config.ConfigurationManager;

public class Environment extends AppBase {

  /**
   * Returns 0 for Windows, 1 for Linux/SunOS and 2 for Mac OS X.
   */
  public static final int getOsType() {

    // os.name is matched exactly, so any name other than the three listed, such as "FreeBSD",
    // falls through to 0 along with Windows.
    if (System.getProperty("os.name").equals("Mac OS X")) {
      return 2;
    } else if (System.getProperty("os.name").equals("Linux") || System.getProperty("os.name")
        .equals("SunOS")) {
      return 1;
    } else {
      return 0;
    }
  }

  public static String getHostName() {
    try {
      InetAddress addr = InetAddress.getLocalHost();
      return addr.getHostName();
    } catch (UnknownHostException e) {
      // Null when the local host name cannot be resolved; callers have to expect it.
      return null;
    }
  }


  public static String getStockPath() {
    // Type 2 climbs from the working directory to a sibling Resources folder; type 1 and other
    // codes get null.
    if (Environment.getOsType() == 2) {
      return Environment.getWorkingDirectory() + System.getProperty("file.separator") + ".." + System
          .getProperty("file.separator") + "Resources" + System.getProperty("file.separator")
          + "stock";
    } else if (Environment.getOsType() == 0) {
      return Environment.getWorkingDirectory() + System.getProperty("file.separator") + "stock";
    }
    return null;
  }

  /**
   * The path for shared data that all users can access
   */
  public static String getSharedDataPath() {
    switch (Environment.getOsType()) {
      default:
        return null;
      case 0: {
        // Only type 0 has a shared path; an unset ALLUSERSPROFILE becomes the text "null" in the
        // string, since concatenation does not check for null.
        String path = new String(
            System.getenv("ALLUSERSPROFILE") + System.getProperty("file.separator") + "drarania");
        return path;
      }
    }

  }

  public static String getDesktopPath() {
    switch (Environment.getOsType()) {
      default:
        return null;
      case 0: {
        // Type 0 uses USERPROFILE and types 1 and 2 use HOME, each with a Desktop folder appended.
        String desktopPath = new String(
            System.getenv("USERPROFILE") + System.getProperty("file.separator") + "Desktop");
        return desktopPath;
      }

      case 1:
      case 2: {
        String desktopPath = new String(
            System.getenv("HOME") + System.getProperty("file.separator") + "Desktop");
        return desktopPath;
      }
    }
  }

  public static String getWorkingDirectory() {
    // The absolute form of "." keeps the dot, e.g. "/opt/app/.", so paths built on it look like
    // "/opt/app/./stock".
    return new File(".").getAbsolutePath();
  }

  /**
   * The path where temporary files will be stored
   */
  public static String getTempPath() {
    switch (Environment.getOsType()) {
      default:
        return null;
      case 0: {
        // If TMP is unset, getenv returns null and the String constructor throws
        // NullPointerException; types 1 and 2 always get /tmp.
        String tempPath = new String(System.getenv("TMP"));
        return tempPath;
      }

      case 1:
      case 2: {
        String tempPath = new String("/tmp");
        return tempPath;
      }

    }
  }


  /**
   * The application's per-user data directory
   */
  public static String getAppDataPath() {

    // ClientIDManager, Logger and the certificate lookups all build on this path; an unset APPDATA
    // or HOME yields a path beginning with "null".
    switch (Environment.getOsType()) {
      default:
        return null;
      case 0: {
        String path = new String(
            System.getenv("APPDATA") + System.getProperty("file.separator") + ".drarania");
        return path;
      }

      case 1:
      case 2: {
        String path = new String(
            System.getenv("HOME") + System.getProperty("file.separator") + ".drarania");
        return path;
      }

    }
  }


  /**
   * Dumps diagnostics
   */
  public static String getDiagnosticsDump() {
    String diags = "";

    // Java Threads
    diags += "\nActive threads : " + Thread.activeCount() + "\n\n";
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      diags += "thread : " + t.getName() + ", id : " + t.getId() + "\n";
      // Stack traces are fetched again for each thread, so a thread that ended after the key set
      // was read gets a null stack and only its name line.
      StackTraceElement[] stack = Thread.getAllStackTraces().get(t);
      if (stack != null) {
        if (stack.length == 0) {
          diags += "\t<empty>\n";
        } else {
          for (int i = 0; i < stack.length; i++) {
            diags += "\tat " + stack[i].toString() + "\n";
          }
        }
        diags += "\n";
      }
    }
    diags += "Configuration dump:\n\n";
    diags += ConfigurationManager.getInstance().dump();
    diags += "\nHost and environment information:\n\n";
    diags += "os.name: " + System.getProperty("os.name") + "\n";
    diags += "os.arch: " + System.getProperty("os.arch") + "\n";
    diags += "os.version: " + System.getProperty("os.version") + "\n";
    diags += "os.locale: " + Locale.getDefault().toString() + "\n";
    diags += "user.name: " + System.getProperty("user.name") + "\n";
    diags += "user.region: " + System.getProperty("user.region") + "\n";
    diags += "user.timezone: " + System.getProperty("user.timezone") + "\n";
    diags += "java.class.path: " + System.getProperty("java.class.path") + "\n";
    diags += "java.class.version: " + System.getProperty("java.class.version") + "\n";
    diags += "java.compiler: " + System.getProperty("java.compiler") + "\n";
    diags += "java.home: " + System.getProperty("java.home") + "\n";

    diags += "java.io.tmpdir: " + System.getProperty("java.io.tmpdir") + "\n";

    diags += "java.version: " + System.getProperty("java.version") + "\n";
    diags += "java.vendor: " + System.getProperty("java.vendor") + "\n";
    diags += "java.vendor.url: " + System.getProperty("java.vendor.url") + "\n";
    diags += "\nClient information:\n\n";
    // The override line appears only when one is set; the default version is always listed.
    if (AppVersion.hasVersionOverride()) {
      diags += "fakeVersion: " + AppVersion.getVersion() + "\n";
    }
    diags += "Version: " + AppVersion.getDefaultVersion() + "\n";
    diags += "homePath: " + Environment.getAppDataPath() + "\n";
    // No newline follows pwd; the network section starts with its own line breaks.
    diags += "pwd: " + Environment.getWorkingDirectory();
    diags += Environment.getNetworkState();

    return diags;
  }

  public static String getDnsState() {

    // Type 0 sections use \r\n and type 2 sections use \n; codes with no case get only the heading
    // and footer.
    StringBuilder buffer = new StringBuilder("\r\n\r\n====== DNS State =====");

    switch (Environment.getOsType()) {
      case 0:
        buffer.append("\r\nnslookup www.wavegate.example: {\r\n");
        buffer.append(runCommand("nslookup www.wavegate.example"));
        buffer.append("}\r\n");
        break;

      case 2:
        buffer.append("\ndig www.wavegate.example A: {\n");
        buffer.append(runCommand("dig www.wavegate.example A +time=1 +tries=1"));
        buffer.append("}\n");
        // Repeats the same lookup against a fixed server address; both dig calls are limited to
        // one try of one second.
        buffer.append("\ndig @203.0.113.253 www.wavegate.example A: {");
        buffer.append(runCommand("dig @203.0.113.253 www.wavegate.example A +time=1 +tries=1"));
        buffer.append("}\n");
        break;
    }

    buffer.append("\r\n====================\r\n");

    return buffer.toString();
  }

  public static String getNetworkState() {
    StringBuilder buffer = new StringBuilder("\r\n\r\n====== Network State =====");

    switch (Environment.getOsType()) {
      case 0:
        buffer.append("\r\n\r\nipconfig /all: {\r\n");
        buffer.append(runCommand("ipconfig /all"));
        buffer.append("}\r\n");

        buffer.append("\r\nroute print: {\r\n");
        buffer.append(runCommand("route print"));
        break;

      case 2:
        buffer.append("\n\nifconfig -a: {\n");
        buffer.append(runCommand("ifconfig -a"));
        buffer.append("}\n");
        buffer.append("\nnetstat -nr: {\n");
        buffer.append(runCommand("netstat -nr"));

        buffer.append("\nscutil --dns: {\n");
        buffer.append(runCommand("scutil --dns"));
        buffer.append("}\n");

        buffer.append("\nscutil --proxy: {\n");
        buffer.append(runCommand("scutil --proxy"));
        buffer.append("}\n");
        break;
    }

    buffer.append("\r\n====================\r\n");
    // The DNS section is appended after the network footer, so getDiagnosticsDump receives both.
    buffer.append(getDnsState());

    return buffer.toString();
  }

  public static String getArchitecture() throws IOException, InterruptedException, ProcessException {
    // Returns whatever PROCESSOR_ARCHITECTURE holds (possibly null) on type 0, the output of uname
    // -m on types 1 and 2, and null otherwise.
    switch (Environment.getOsType()) {
      case 0:
        return System.getenv("PROCESSOR_ARCHITECTURE");
      case 1:
      case 2:
        final String[] command = new String[]{"uname", "-m"};
        return ProcessUtility.runForOutput(command);
      default:
        return null;
    }
  }


  public static String getConnectivityState() {
    StringBuilder buffer = new StringBuilder("\r\n\r\n====== Connectivity State =====");

    String command = null;
    String ip = null;

    // Types 0 and 2 each run a route trace and a ping to one fixed address; on type 2 the label
    // and the executed command are the same string, and other codes get only heading and footer.
    switch (Environment.getOsType()) {
      case 0:
        ip = "4.2.2.1";
        command = "traceroute -d " + ip;
        buffer.append("\r\n" + command + ": {\r\n");
        buffer.append(runCommand("tracert 4.2.2.1"));
        buffer.append("}\r\n");

        command = "ping " + ip;
        buffer.append("\r\n" + command + ": {\r\n");
        buffer.append(runCommand("ping 4.2.2.1"));
        buffer.append("}\r\n");
        break;

      case 2:
        ip = "4.2.2.1";
        command = "traceroute -q 1 -n " + ip;
        buffer.append("\n" + command + ": {\n");
        buffer.append(runCommand(command));
        buffer.append("}\n");

        command = "ping -t 3 " + ip;
        buffer.append("\n" + command + ": {\n");
        buffer.append(runCommand(command));
        buffer.append("}\n");
        break;
    }

    buffer.append("\r\n====================\r\n");

    return buffer.toString();
  }

  /**
   * Runtime.exec splits the command on whitespace, and only standard output is read. Exceptions
   * are swallowed: if exec fails the result stays null, which StringBuilder.append adds as the
   * text "null", while a process with no output gives "". The elapsed time is logged either way.
   */
  private static String runCommand(String command) {
    String output = null;
    Runtime r = Runtime.getRuntime();

    long start = System.currentTimeMillis();
    try {
      Process p = r.exec(command);

      BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
      String line = null;
      output = "";
      while ((line = reader.readLine()) != null) {
        output += line;
        // Each line, including the last, gets \r\n on code 0 and \n otherwise.
        if (Environment.getOsType() == 0) {
          output += "\r\n";
        } else {
          output += "\n";
        }
      }
      p.waitFor();
    } catch (IOException e) {
    } catch (InterruptedException e) {
    }
    long took = System.currentTimeMillis() - start;
    Logger.getInstance().log(command + " took " + took + "ms");
    return output;
  }

  public static String getUserAgent() {
    String version = AppVersion.getVersion();
    // The result is the product prefix and version, then OS name, OS version and architecture in
    // parentheses separated by "; ", e.g. ".../1.2 (Linux; <os.version>; amd64)".
    String agent = "Wavegate/" + version;
    agent += " (" + System.getProperty("os.name");
    agent += "; " + System.getProperty("os.version");
    agent += "; " + System.getProperty("os.arch");
    agent += ")";
    return agent;
  }


  /**
   * Returns true if the version number in the second argument is newer than the one in the first.
   */
  public static boolean isVersionOlder(String fVersion,
      String sVersion) {
    // Null or identical strings give false.
    if (fVersion == null) {
      return false;
    }
    if (sVersion == null) {
      return false;
    }
    if (fVersion.equals(sVersion)) {
      return false;
    }
    StringTokenizer st = new StringTokenizer(sVersion, ".");
    StringTokenizer ft = new StringTokenizer(fVersion, ".");
    // Parts are compared as integers from the left: ("1.2", "1.10") compares 1 with 1, then 10
    // with 2, and returns true. A non-numeric part throws NumberFormatException.
    while (st.hasMoreTokens() && ft.hasMoreTokens()) {
      String to = st.nextToken();
      String ot = ft.nextToken();
      int j = Integer.parseInt(ot);
      int i = Integer.parseInt(to);
      if (i > j) {
        return true;
      } else if (i < j) {
        return false;
      }
    }
    // When all shared parts are equal, only a longer second version counts as newer: ("1.2",
    // "1.2.1") is true, while ("1.2.1", "1.2") and ("1.02", "1.2") are false.
    if (st.hasMoreTokens()) {
      return true;
    }
    return false;
  }

  private static File getCertificatesDirectory() {
    File appDataDirectory = new File(Environment.getAppDataPath());
    File certFolder = new File(appDataDirectory, "certificates");
    if (!certFolder.exists()) {
      // mkdir creates only this last folder; if the app-data directory itself is absent the call
      // returns false and the path is returned anyway.
      certFolder.mkdir();
    }
    return certFolder;
  }

  public static File getDeviceCertificate() {
    // Each lookup goes through getCertificatesDirectory, so the folder is created on first use;
    // certificate and key share a base name and differ by extension.
    return new File(getCertificatesDirectory(), "device_certificate.crt");
  }

  public static File getDeviceKey() {
    return new File(getCertificatesDirectory(), "device_certificate.key");
  }

  public static void main(String argv[]) {
    System.out.println("User desktop: " + Environment.getDesktopPath());
  }
}
