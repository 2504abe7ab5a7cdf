/*
 * Marks pools that hand out connections through a standard JDBC DataSource; being non-sealed, it
 * can have implementations of its own.
 */
package com.albenex.pss.manager.db.connection;

import javax.sql.DataSource;

public non-sealed interface DataSourceDatabaseConnectionPool extends DatabaseConnectionPool
{
	DataSource getDataSource();
}
