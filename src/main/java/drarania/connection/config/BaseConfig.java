package drarania.connection.config;

/**
 * Base for configurations that can be tested with a ConfigValidator
 */
public abstract class BaseConfig {
    private Protocol protocol;
    private boolean valid;
    private boolean tested;
    private final int port;

    /**
     * Every config starts with valid set to true and tested set to false. Validators check
     * isTested so that a config is probed only once.
     */
    public BaseConfig(Protocol protocol, int port) {
        this.protocol = protocol;
        this.valid = true;
        this.tested = false;
        this.port = port;
    }

    /**
     * Not final, so FluxConfig can take its port from the generated domain.
     */
    public int getPort() {
        return port;
    }

    public final Protocol getProtocol() {
        return this.protocol;
    }

    public final boolean isValid() {
        return this.valid;
    }

    /**
     * Sets the tested flag, and isValid to the given value.
     */
    public final void markTested(boolean valid) {
        this.tested = true;
        this.valid = valid;
    }

    /**
     * Tests the validity of this configuration.
     */
    public abstract boolean test();

    public abstract boolean isResolvable();

    public abstract boolean isConnectable();

    public abstract boolean requiresAuth();

    public final boolean isTested() {
        return this.tested;
    }
}
