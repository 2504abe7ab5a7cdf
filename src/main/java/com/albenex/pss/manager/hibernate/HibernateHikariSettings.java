/*
 * Hands Hibernate an existing DataSource as its non-JTA data source, so sessions take connections
 * from that pool.
 */
package com.albenex.pss.manager.hibernate;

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
    // Map.of rejects null values, so a null dataSource fails here rather than in the constructor.
    return Map.of("jakarta.persistence.nonJtaDataSource", dataSource);
  }
}
