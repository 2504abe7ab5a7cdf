/*
 * Sealed marker for pool configurations; the pool factory switches over its two permitted types to
 * choose a pool implementation.
 */
package com.albenex.pss.manager.db.connection;

public sealed interface DatabaseConnectionPoolSettings permits ProxoolPoolSettings, HikariPoolSettings
{
}
