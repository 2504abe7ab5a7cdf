/*
 * Holds a required, non-null connection pool and entity registry, and makes new
 * HibernateConfigurationWithDdlProvider instances from them. Every configuration it makes shares
 * the one IdentityInterceptor, while the connection settings are rebuilt from the pool on each
 * call.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.database.connection.DatabaseConnectionPool;
import com.albenex.pss.database.hibernate.DatabaseEntityRegistry;
import com.albenex.pss.database.hibernate.HibernateConnectionPoolSettingsFactory;
import com.albenex.pss.database.hibernate.IdentityInterceptor;

import java.util.Objects;

public class HibernateContextWithDdlProvider {
    private final DatabaseConnectionPool connectionPool;
    private final DatabaseEntityRegistry entities;
    private final IdentityInterceptor identityInterceptor = new IdentityInterceptor();
    
    public HibernateContextWithDdlProvider(DatabaseConnectionPool connectionPool, DatabaseEntityRegistry entities) {
        Objects.requireNonNull(entities);
        Objects.requireNonNull(connectionPool);
        this.connectionPool = connectionPool;
        this.entities = entities;
    }
    
    /**
     * Creates a HibernateConfigurationWithDdlProvider with settings from the
     * connection pool that was passed to this HibernateContextWithDdlProvider.
     *
     */
    public HibernateConfigurationWithDdlProvider makeConfiguration() {
        // Each call returns a new configuration with its own empty DDL cache, so cached DDL does
        // not outlive that configuration.
        return new HibernateConfigurationWithDdlProvider(HibernateConnectionPoolSettingsFactory.createSettings(connectionPool), entities, identityInterceptor);
    }
}
