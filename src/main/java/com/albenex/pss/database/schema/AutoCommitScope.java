/*
 * Try-with-resources helper that remembers a connection's auto-commit mode when it is created and
 * restores it in close. Code inside the block may switch auto-commit freely, and the original mode
 * comes back even when that code throws.
 */
package com.albenex.pss.database.schema;

import jakarta.validation.constraints.NotNull;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

/**
 * Utility scope that records the auto-commit mode of a connection when the scope is entered.
 * When the scope exits the auto-commit mode of the connection will be restored to the value it had when the scope
 * was initially entered.
 * This class is not thread safe.
 */
public class AutoCommitScope implements AutoCloseable
{
  private final Connection connection;
  private final boolean autoCommit;

  /**
   * Creates a new autocommit scope that restores the current auto-commit mode of the given {@code connection} on close.
   * @param connection  the connection whose auto-commit mode is to be restored
   * @throws SQLException if there is any error getting the auto-commit mode of the connection
   */
  public AutoCommitScope(@NotNull final Connection connection) throws SQLException
  {
    Objects.requireNonNull(connection, "connection must not be null");

    this.connection = connection;
    // Captured once here. If getAutoCommit throws, no scope exists and close will not run.
    autoCommit = connection.getAutoCommit();
  }

  @Override
  public void close() throws SQLException
  {
    // Restores unconditionally, even when the mode was never changed.
    connection.setAutoCommit(autoCommit);
  }
}
