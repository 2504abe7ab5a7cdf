/*
 * Marker for pool-specific settings, sealed so the factory's switch over it stays exhaustive.
 */
package com.albenex.pss.database.connection;

public sealed interface DatabaseConnectionPoolSettings permits ProxoolPoolSettings, HikariPoolSettings {
}
