/*
 * Keeps a random UUID per user in a hidden marker file under the app-data path, creating it on
 * first use and reading it back afterwards. getClientId holds a class-wide lock while it checks,
 * reads or writes the file, so concurrent calls within one JVM don't create competing ids.
 */
package drarania.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

public class ClientIDManager {

  /**
   * Static so that all instances, which share the same file path, also share the lock.
   */
  private static final Object lock = new Object();

  private static Logger log = Logger.getInstance();

  private final File markerFile;

  public ClientIDManager() {
    markerFile = new File(Environment.getAppDataPath(), ".marker");
  }

  public final UUID getClientId() throws IOException {
    synchronized (lock) {
      UUID clientId = null;

      if (!markerFile.exists()) {
        clientId = createClientId();
      } else {
        String line;
        FileReader in = new FileReader(markerFile);
        BufferedReader bin = new BufferedReader(in);
        line = bin.readLine();
        bin.close();
        // An empty file is treated like a missing one: a new id is generated and written over it.
        if (line == null) {
          clientId = createClientId();
        } else {
          // A first line that isn't a UUID makes fromString throw IllegalArgumentException, which
          // propagates to the caller.
          clientId = UUID.fromString(line);
        }
      }
      return clientId;
    }
  }

  /**
   * Creates a new client id and writes it to the marker file.
   */
  private UUID createClientId() throws IOException {
    UUID uuid = UUID.randomUUID();
    FileWriter fstream = new FileWriter(markerFile);
    BufferedWriter out = new BufferedWriter(fstream);
    out.write(uuid.toString());
    out.close();
    return uuid;
  }


  public static void main(String argv[]) {
    log.setConsoleOutput(false);
    log.log("Generating Client ID");
    ClientIDManager manager = new ClientIDManager();
    try {
      UUID cid = manager.getClientId();
      log.log("ID file: " + manager.markerFile);
      log.log("Client ID generated was: " + cid);
      System.out.println(cid);
    } catch (IOException e) {
      log.logError("Could not retrieve client ID", e);
    }
  }

}
