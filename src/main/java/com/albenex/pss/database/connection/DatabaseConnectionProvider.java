package com.albenex.pss.database.connection;

import jakarta.validation.constraints.NotNull;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Provides a connection to the database. This abstraction allows the source of the connection (datasource, connection
 * pool or just a single connection) to be provided by consumers of the database code whilst allowing for that code
 * to be easily tested.
 */
public interface DatabaseConnectionProvider {
    /**
     * Get the database connection
     * @return A connection to the database
     * @throws SQLException When a connection to the database cannot be obtained
     */
    @NotNull
    Connection getConnection() throws SQLException;
}
