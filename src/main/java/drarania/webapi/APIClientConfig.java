/*
 * Persists this client's account ID, password and registered and paired flags as a small JSON
 * object in a '.client' file under the app data directory. load() picks the path: a missing or
 * unreadable file yields fresh random UUID credentials, while an existing file is parsed by the
 * JSON constructor. That constructor falls back to fresh credentials on any parse error and then
 * rewrites the file. Setters change only memory, so callers must call save() to persist them. The
 * client ID is not stored here but looked up on each request.
 */
package drarania.webapi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

import json.JsonMapper;
import drarania.util.ClientIDManager;
import drarania.util.Environment;
import drarania.util.Logger;

public class APIClientConfig implements Serializable, ClientConfig {
    private static final Logger LOG = Logger.getInstance();
    private String accountId;
    private String password;
    /**
     * Boxed Boolean; isRegistered() maps a null value to false.
     */
    private Boolean registered = false;
    private Boolean paired = false;

    /**
     * Gives both account ID and password a new random UUID and clears both flags; used on a first
     * run and whenever the stored file cannot be parsed, which discards any earlier credentials.
     */
    private void resetDefaults() {
        accountId = UUID.randomUUID().toString();
        password = UUID.randomUUID().toString();
        registered = false;
        paired = false;
    }

    /**
     * Unlike the JSON constructor, this one does not write the file, so a new config stays unsaved
     * until save() is called.
     */
    private APIClientConfig() {
        resetDefaults();
    }

    private APIClientConfig(String json) {
        try {
            Map config = JsonMapper.parse(json);
            password = (String) config.get("password");
            accountId = (String) config.get("accountid");
            // A missing key yields false, so a file holding only password and accountid loads as
            // unregistered and unpaired; a non-Boolean value throws ClassCastException, caught
            // below.
            if (config.get("registered") == null) {
                registered = false;
            } else {
                registered = (Boolean) config.get("registered");
            }
            if (config.get("paired") == null) {
                paired = false;
            } else {
                paired = (Boolean) config.get("paired");
            }
        } catch (Exception e) {
            LOG.error("Error getting configuration: ", e);
            resetDefaults();
        }

        // Save the file, since defaults may have been generated above.
        save();
    }

    /**
     * Appends the platform line separator after every line, so the lines "{" and "}" give "{" + ls
     * + "}" + ls; the reader is closed even if reading throws.
     */
    private static String readFile(File file) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = null;
            StringBuilder stringBuilder = new StringBuilder();
            String ls = System.getProperty("line.separator");
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append(ls);
            }

            return stringBuilder.toString();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * An IOException while reading is printed and answered with a fresh config that has not been
     * saved.
     */
    public static APIClientConfig load() {
        try {
            File file = new File(Environment.getAppDataPath(), ".client");
            if (!file.exists()) {
                return new APIClientConfig();
            } else {
                return new APIClientConfig(APIClientConfig.readFile(file));
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new APIClientConfig();
        }
    }

    /**
     * Saves the configuration to '.client' in the app data path
     */
    public final void save() {

        PrintWriter writer = null;
        try {
            // Opening the writer truncates any existing file; a FileNotFoundException lands in the
            // IOException catch and is only printed, so callers cannot see a failed save.
            writer = new PrintWriter(new File(Environment.getAppDataPath(), ".client"));

            // Writes one line such as {"password" : "p", "accountid" : "a", "registered" : true,
            // "paired" : false}, using the key names the JSON constructor reads back.
            writer.print("{");
            writer.print("\"password\" : " + "\"" + password);
            writer.print("\", ");
            writer.print("\"accountid\" : " + "\"" + accountId);
            writer.print("\", ");
            writer.print("\"registered\" : " + registered.toString());
            writer.print(", ");
            writer.print("\"paired\" : " + paired.toString());
            writer.print("}");

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    public final void setPaired(boolean paired) {
        this.paired = paired;
    }

    public final boolean isRegistered() {
        // Stores false in place of null, so later calls skip this branch.
        if (registered == null) {
            registered = false;
        }
        return registered;
    }

    public final void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public final String getAccountId() {
        return accountId;
    }

    /**
     * Not part of the saved file: each call asks a new ClientIDManager and may throw IOException.
     */
    public final String getClientId() throws IOException {
        return new ClientIDManager().getClientId().toString();
    }

    public final String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        return "Account = " + accountId + ", Pass = " + password;
    }

    /**
     * Just does some tests to make sure reading and writing are
     * working properly.
     *
     * @param args
     */
    public static void main(String[] args) {
        // Create a new, file-backed client config, load what is saved
        APIClientConfig cfg = APIClientConfig.load();

        // Change some fields, save them
        cfg.accountId = "test";
        cfg.password = "pass";
        cfg.save();

        // Here we should see what was saved
        System.out.println("Original: " + cfg.toString());

        // Load up a new config instance
        APIClientConfig cfg2 = APIClientConfig.load();

        // Assuming serialization works properly we should see that the original
        // values are preserved
        System.out.println("Retrieved: " + cfg2.toString());

        // Here we create a new config (destroying the old one)
        cfg = new APIClientConfig();
        // The no-arg constructor makes new random credentials, and save() overwrites the file, so
        // the load below should show them instead of test/pass.
        cfg.save();

        // We should not see the old values any more
        System.out.println("Original: " + cfg.toString());

        cfg2 = APIClientConfig.load();

        System.out.println("Retrieved: " + cfg2.toString());
    }
}
