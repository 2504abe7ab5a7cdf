package com.albenex.pss.manager.db;

/**
 * Pool settings for database creation; which group of fields applies depends on poolProviderType.
 */
public record DatabaseCreatePoolConfig(DatabaseCreatePoolConfig.PoolProviderType poolProviderType,
        /* Proxool connection pool config */
        int proxoolMaxConnections/* The max number of connections the pool allows */,
        int proxoolMaxActiveTimeSeconds/* The max time a connection is allowed to be borrowed for */,
        /* Hikari connection pool config (do not set these if proxool is set to be used instead) */
        Integer hikariMaximumPoolSize/* The maximum number of connections the pool allows */,
        Integer hikariMinimumIdle/* The minimum number of idle connections to keep open */,
        Long hikariMaxLifetime/* The maximum time a connection can be kept alive for */,
        Long hikariConnectionTimeout/* The maximum time the pool will wait for a connection to be acquired */,
        Long hikariIdleTimeout/* The minimum time the pool will keep connections open for */) {

    public enum PoolProviderType {PROXOOL,HIKARI}

    /** The same settings for the database stack, for a pool of the given name. */
    public com.albenex.pss.database.DatabaseCreatePoolConfig toPoolConfig(String name) {
        return new com.albenex.pss.database.DatabaseCreatePoolConfig(name,
                com.albenex.pss.database.DatabaseCreatePoolConfig.PoolProviderType.valueOf(poolProviderType.name()),
                proxoolMaxConnections, proxoolMaxActiveTimeSeconds, hikariMaximumPoolSize, hikariMinimumIdle,
                hikariMaxLifetime, hikariConnectionTimeout, hikariIdleTimeout);
    }

}
