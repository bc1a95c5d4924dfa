/*
 * Holds fixed client, account and password values in memory for the object's lifetime;
 * registration starts false and nothing is persisted.
 */
package drarania.webapi;

/**
 * Client config held in memory with fixed values, not backed by a file
 */
final class StaticClientConfig implements ClientConfig {

    /**
     * The only field that changes after construction; there are no setters for the three strings.
     */
    private boolean registered;
    private String accountId;
    private String password;
    private String clientId;

    StaticClientConfig(DraraniaWebApiV2 webApi, String accountId, String password, String clientId) {
        this.accountId = accountId;
        this.password = password;
        this.clientId = clientId;
        this.registered = false;
    }

    public final String getAccountId() {
        return this.accountId;
    }

    public final String getPassword() {
        return this.password;
    }

    public final String getClientId() {
        return this.clientId;
    }

    /**
     * Empty because there is no backing file, so state set through the setters is lost with the
     * object.
     */
    public final void save() {
    }

    public final boolean isRegistered() {
        return this.registered;
    }

    public final void setRegistered(boolean registered) {
        this.registered = true;
    }

    public final void setPaired(boolean paired) {
        // NOP for the static client config
    }
}
