/*
 * Opens a new JDBC connection through DriverManager on every call, using the URL and driver
 * properties with credentials that were read once from the settings at construction.
 */
package com.albenex.pss.database.connection;

import jakarta.validation.constraints.NotNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public final class UnpooledDatabaseConnectionProvider implements DatabaseConnectionProvider {
  private final String jdbcUrl;
  private final Properties driverProperties;

  public UnpooledDatabaseConnectionProvider(@NotNull DatabaseConnectionSettings settings) {
    jdbcUrl = settings.jdbcUrl();
    driverProperties = settings.driverPropertiesWithCredentials();
  }

  @Override
  public Connection getConnection() throws SQLException {
    // Nothing here pools or tracks the connection, so the caller owns it and must close it.
    return DriverManager.getConnection(jdbcUrl, driverProperties);
  }
}
