/*
 * Common contract for the two pool kinds the sealed interface permits: each has a name, and its
 * close throws only the package's checked exception instead of a bare Exception.
 */
package com.albenex.pss.manager.db.connection;

public sealed interface DatabaseConnectionPool extends AutoCloseable permits ProxoolAliasedDatabaseConnectionPool, DataSourceDatabaseConnectionPool
{
	String getName();

	@Override
	void close() throws DatabaseConnectionException;
}
