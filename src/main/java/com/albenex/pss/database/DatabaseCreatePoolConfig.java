/*
 * Carries settings for both pool providers. Only the group matching poolProviderType is read:
 * Proxool values are primitive ints, and Hikari values are nullable boxed types.
 */
package com.albenex.pss.database;

public record DatabaseCreatePoolConfig(
    String name,
    PoolProviderType poolProviderType,
    // Proxool
    int proxoolMaxConnections,
    int proxoolMaxActiveTimeSeconds,
    // Hikari
    Integer hikariMaximumPoolSize,
    Integer hikariMinimumIdle,
    Long hikariMaxLifetime,
    Long hikariConnectionTimeout,
    Long hikariIdleTimeout
) {

    public enum PoolProviderType { PROXOOL, HIKARI }

}
