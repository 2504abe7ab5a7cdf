/*
 * Marks pools that are reached through a Proxool alias instead of a DataSource; being non-sealed,
 * it can have implementations of its own.
 */
package com.albenex.pss.manager.db.connection;

public non-sealed interface ProxoolAliasedDatabaseConnectionPool extends DatabaseConnectionPool
{
}
