/*
 * Hands an existing DataSource to Hibernate as its non-JTA data source, so Hibernate takes
 * connections from that pool instead of opening its own.
 */
package com.albenex.pss.database.hibernate;

import jakarta.validation.constraints.NotNull;

import java.util.Map;

import javax.sql.DataSource;

public class HibernateHikariSettings implements HibernateConnectionPoolSettings {
  private final DataSource dataSource;

  public HibernateHikariSettings(@NotNull DataSource dataSource) {
    this.dataSource = dataSource;
  }

  @Override
  public Map<String, Object> getConfigurationProperties() {
    // Map.of rejects null values, so a null dataSource fails here with a NullPointerException.
    return Map.of("jakarta.persistence.nonJtaDataSource", dataSource);
  }
}
