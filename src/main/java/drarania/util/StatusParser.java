package drarania.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses the block that the OpenVPN management command "status" returns, e.g.
 * "OpenVPN STATISTICS", "Updated,...", "TUN/TAP read bytes,1234", ..., and logs the values.
 */
public class StatusParser {

  private static final Logger log = Logger.getInstance();

  /**
   * Returns the "name,value" lines as a map; other lines (the title) are skipped.
   */
  public final Map parse(ArrayList lines) {
    Map values = new LinkedHashMap();
    for (Object o : lines) {
      String line = (String) o;
      int comma = line.indexOf(',');
      if (comma > 0) {
        values.put(line.substring(0, comma), line.substring(comma + 1));
      }
    }
    log.log("openvpn status: " + values);
    return values;
  }
}
