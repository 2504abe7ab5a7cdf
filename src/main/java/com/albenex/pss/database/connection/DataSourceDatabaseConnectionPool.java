/*
 * Pool kind that hands out a JDBC DataSource; being non-sealed, any class may implement it.
 */
package com.albenex.pss.database.connection;

import javax.sql.DataSource;

public non-sealed interface DataSourceDatabaseConnectionPool extends DatabaseConnectionPool {
    DataSource getDataSource();
}
