/*
 * Pool kind with no DataSource; callers reach it through its Proxool alias name.
 */
package com.albenex.pss.database.connection;

public non-sealed interface ProxoolAliasedDatabaseConnectionPool extends DatabaseConnectionPool {
}
