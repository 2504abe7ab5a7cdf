/*
 * Points Hibernate at a Proxool pool by its alias. It also names ManagedConnectionProvider as the
 * class Hibernate asks for connections.
 */
package com.albenex.pss.database.hibernate;

import jakarta.validation.constraints.NotNull;

import java.util.Map;

public class HibernateProxoolSettings implements HibernateConnectionPoolSettings {
  private final String alias;

  public HibernateProxoolSettings(@NotNull String alias) {
    this.alias = alias;
  }

  @Override
  public Map<String, Object> getConfigurationProperties() {
    // Map.of rejects null values, so a null alias fails here rather than later in Hibernate.
    return Map.of(
        "hibernate.proxool.pool_alias",
        alias,
        "hibernate.connection.provider_class",
        ManagedConnectionProvider.class.getName());
  }
}
