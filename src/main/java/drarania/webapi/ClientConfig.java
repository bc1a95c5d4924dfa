/*
 * Contract for the credentials and registration and pairing flags a client sends to the web API.
 */
package drarania.webapi;

import java.io.IOException;

public interface ClientConfig {

    /**
     * Saves the configuration
     */
    void save();

    boolean isRegistered();

    void setRegistered(boolean registered);

    void setPaired(boolean paired);

    String getAccountId();

    String getPassword();

    String getClientId() throws IOException;

}
