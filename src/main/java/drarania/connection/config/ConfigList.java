package drarania.connection.config;

import java.util.LinkedList;
import java.util.List;

import drarania.util.Logger;

/**
 * Maintains a list of related connection configs
 */
public final class ConfigList {
    private static final Logger logger = Logger.getInstance();
    /**
     * Order matters: testing and the auth decision both follow insertion order.
     */
    private final List configs = new LinkedList();

    /**
     * Tests the configs in this list in order until it finds the first valid config
     *
     * @return True if at least one of the members of this list is valid
     */
    public final boolean anyConfigValid() {
        // Stops at the first success, so later configs stay untested. An empty list gives false.
        for (final Object config : this.configs) {
            // Test each config in sequence until one of them returns true
            if (((BaseConfig) config).test()) {
                return true;
            }
        }
        return false;
    }

    public final int size() {
        return this.configs.size();
    }

    private boolean anyTested() {
        for (final Object config : this.configs) {
            if (((BaseConfig) config).isTested()) {
                return true;
            }
        }
        return false;
    }

    public final int countResolvable() {
        int r = 0;
        for (final Object config : this.configs) {
            if (((BaseConfig) config).isResolvable()) {
                r++;
            }
        }
        return r;
    }

    public final int countConnectable() {
        int r = 0;
        for (final Object config : this.configs) {
            if (((BaseConfig) config).isConnectable()) {
                r++;
            }
        }
        return r;
    }

    public final void add(BaseConfig config) {
        this.configs.add(config);
    }

    public final void addAll(List entries) {
        this.configs.addAll(entries);
    }

    /**
     * @return Whether the given string looks like an IPv4 address
     */
    public static boolean isIpAddress(String domain) {
        return domain.matches("\\b\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\b");
    }

    /**
     * Decides whether the given config is used, based on the state of the whole list
     */
    private static boolean isEligible(BaseConfig config, boolean anyTested,
                                      boolean hasConnected, boolean onlyResolved) {
        // Priority: while nothing is tested, every config is used. After that, invalid configs are
        // dropped. Then connectable configs are used if anything connected, otherwise resolvable
        // ones if anything resolved, otherwise every valid config.
        if (!anyTested) {
            // Nothing in the list has been tested yet
            return true;
        }

        if (!config.isValid()) {
            return false;
        }

        // Nothing in the list connected or resolved
        final boolean emptySpace = !onlyResolved && !hasConnected;

        if (hasConnected && config.isConnectable()) {
            // Something connected, so only connectable configs are used
            return true;
        }
        if (onlyResolved && config.isResolvable()) {
            // Return our resolvable configs (if there was nothing connectable)
            return true;
        }
        if (emptySpace) {
            return true;
        }
        return false;
    }

    /**
     * The first eligible config decides. An empty list, or one with nothing eligible, gives false.
     */
    public final boolean requiresAuth() {
        final boolean anyTested = anyTested();

        final boolean hasConnected = countConnectable() > 0;
        // True only when nothing connected, so the connectable and resolvable branches in
        // isEligible never both apply.
        final boolean onlyResolved = !hasConnected && countResolvable() > 0;

        for (final Object config : this.configs) {
            if (isEligible((BaseConfig) config, anyTested, hasConnected, onlyResolved)) {
                // Only the head of the eligible entries counts
                return ((BaseConfig) config).requiresAuth();
            }

        }
        return false;
    }

    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder("");
        final boolean anyTested = this.anyTested();

        final boolean hasConnected = countConnectable() > 0;
        final boolean onlyResolved = !hasConnected && countResolvable() > 0;

        logger.debug("wasTested? " + anyTested);
        logger.debug("hasConnected? " + hasConnected);
        logger.debug("onlyResolved? " + onlyResolved);

        // The first eligible config fixes the auth mode. Later eligible configs with the other
        // mode are left out, so the output never mixes modes.
        Boolean authRequiredByList = null;

        for (final Object config : this.configs) {
            if (isEligible((BaseConfig) config, anyTested, hasConnected, onlyResolved)) {
                if (authRequiredByList == null) {
                    authRequiredByList = ((BaseConfig) config).requiresAuth();
                }
                if (((BaseConfig) config).requiresAuth() == authRequiredByList.booleanValue()) {
                    builder.append(config.toString());
                }
            }
        }
        return builder.toString();
    }
}
