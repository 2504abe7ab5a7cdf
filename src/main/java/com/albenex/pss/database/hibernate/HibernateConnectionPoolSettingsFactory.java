/*
 * Turns a connection pool into the Hibernate settings for it. A DataSource-backed pool becomes
 * Hikari settings that hand over its DataSource, and a Proxool pool becomes settings carrying its
 * alias.
 */
package com.albenex.pss.database.hibernate;

import com.albenex.pss.database.connection.DataSourceDatabaseConnectionPool;
import com.albenex.pss.database.connection.DatabaseConnectionPool;
import com.albenex.pss.database.connection.ProxoolAliasedDatabaseConnectionPool;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;

public class HibernateConnectionPoolSettingsFactory {
  private HibernateConnectionPoolSettingsFactory() {}

  public static @NotNull HibernateConnectionPoolSettings createSettings(
      @NotNull DatabaseConnectionPool connectionPool) {
    Objects.requireNonNull(connectionPool, "connection pool cannot be null");
    // The switch has no default branch, so it compiles only because these two patterns cover every
    // DatabaseConnectionPool.
    return switch (connectionPool) {
      case DataSourceDatabaseConnectionPool pool ->
          new HibernateHikariSettings(pool.getDataSource());
      case ProxoolAliasedDatabaseConnectionPool pool ->
          new HibernateProxoolSettings(pool.getName());
    };
  }
}
