/*
 * Configures a Proxool pool by turning the settings into the "jdbc-0." properties read by
 * Proxool's PropertyConfigurator, then keeps only the alias. After creation the pool is reached
 * through Proxool by that alias, and close removes it again under the same alias.
 */
package com.albenex.pss.database.connection;

import jakarta.validation.constraints.NotNull;

import java.util.Properties;

import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.ProxoolFacade;
import org.logicalcobwebs.proxool.configuration.PropertyConfigurator;

/**
 * Wrapper allowing Proxool to behave like other connection pools
 */
public final class ProxoolConnectionPool implements ProxoolAliasedDatabaseConnectionPool {

    /**
     * Proxool alias taken from poolSettings.name(); it is the only state kept.
     */
    private final String name;

    private ProxoolConnectionPool(String name) {
        this.name = name;
    }

    public static ProxoolConnectionPool create(
            @NotNull DatabaseConnectionSettings settings,
            @NotNull ProxoolPoolSettings poolSettings) throws DatabaseConnectionException {
        // All keys share the "jdbc-0." prefix, so together they form one pool definition.
        final var properties = new Properties();
        properties.setProperty("jdbc-0.proxool.alias", poolSettings.name());
        properties.setProperty("jdbc-0.proxool.driver-url", settings.jdbcUrl());
        properties.setProperty("jdbc-0.proxool.driver-class", settings.driverClassName());

        if (poolSettings.maxConnections() != null) {
            // Also used as the build throttle, so up to maxConnections connections may be opened
            // at the same time.
            properties.setProperty("jdbc-0.proxool.maximum-connection-count",
                    Integer.toString(poolSettings.maxConnections()));
            properties.setProperty("jdbc-0.proxool.simultaneous-build-throttle",
                    Integer.toString(poolSettings.maxConnections()));
        }

        if (poolSettings.maxActiveTimeSeconds() != null) {
            // Seconds converted to milliseconds, e.g. 30 gives "30000".
            properties.setProperty("jdbc-0.proxool.maximum-active-time",
                    Integer.toString(poolSettings.maxActiveTimeSeconds() * 1000));
        }

        // Fixed values not exposed by the pool settings; test-before-use pairs with the
        // house-keeping SQL set below.
        properties.setProperty("jdbc-0.proxool.minimum-connection-count", "1");
        properties.setProperty("jdbc-0.proxool.trace", "false");
        properties.setProperty("jdbc-0.proxool.test-before-use", "true");
        properties.setProperty("jdbc-0.proxool.house-keeping-test-sql", poolSettings.houseKeepingQuery());
        // Driver properties plus user and password go under the same prefix, so a key such as
        // "user" becomes "jdbc-0.user".
        settings.driverPropertiesWithCredentials().forEach((key, value) -> properties.put("jdbc-0." + key, value));

        // configure the proxool pool...
        try {
            PropertyConfigurator.configure(properties);
        } catch (ProxoolException e) {
            throw new DatabaseConnectionException("failed to create proxool connection pool: " + poolSettings.name(),
                e);
        }

        // Reached only once configure has succeeded, so an instance always names a registered
        // pool.
        return new ProxoolConnectionPool(poolSettings.name());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void close() throws DatabaseConnectionException {
        try {
            // 1000 is milliseconds if you want a timeout value
            ProxoolFacade.removeConnectionPool(name, 1000);
        } catch (ProxoolException e) {
            throw new DatabaseConnectionException("failed to cleanly shutdown proxool connection pool:" + getName(), e);
        }
    }
}
