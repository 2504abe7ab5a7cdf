/*
 * Maps a connection pool to the Hibernate settings for its kind: a data-source pool hands its
 * DataSource to Hibernate, and an aliased pool passes its name as a pool alias.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.manager.db.connection.DataSourceDatabaseConnectionPool;
import com.albenex.pss.manager.db.connection.DatabaseConnectionPool;
import com.albenex.pss.manager.db.connection.ProxoolAliasedDatabaseConnectionPool;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;

public class HibernateConnectionPoolSettingsFactory {
  private HibernateConnectionPoolSettingsFactory() {}

  @NotNull
  public static HibernateConnectionPoolSettings createSettings(@NotNull DatabaseConnectionPool connectionPool) {
    // Null fails here with this message; a switch without a default compiles only if its pattern
    // cases cover every permitted pool type.
    Objects.requireNonNull(connectionPool, "connection pool cannot be null");
    return switch (connectionPool) {
      case DataSourceDatabaseConnectionPool pool -> new HibernateHikariSettings(pool.getDataSource());
      case ProxoolAliasedDatabaseConnectionPool pool -> new HibernateProxoolSettings(pool.getName());
    };
  }
}
