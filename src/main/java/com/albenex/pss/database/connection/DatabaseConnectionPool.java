/*
 * Common pool contract of a name plus close, narrowed to throw only DatabaseConnectionException so
 * try-with-resources callers catch one checked type.
 */
package com.albenex.pss.database.connection;

public sealed interface DatabaseConnectionPool extends AutoCloseable
        permits DataSourceDatabaseConnectionPool, ProxoolAliasedDatabaseConnectionPool {
    String getName();

    @Override
    void close() throws DatabaseConnectionException;
}
