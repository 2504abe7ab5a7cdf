/*
 * Points Hibernate at a named pool alias and sets ManagedConnectionProvider as its connection
 * provider class.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.database.hibernate.ManagedConnectionProvider;

import jakarta.validation.constraints.NotNull;

import java.util.Map;

public class HibernateProxoolSettings implements HibernateConnectionPoolSettings {
  private final String alias;

  public HibernateProxoolSettings(@NotNull String alias) {
    this.alias = alias;
  }

  @Override
  public Map<String, Object> getConfigurationProperties() {
    // Map.of throws NullPointerException for a null alias, so the failure shows up when the
    // properties are requested, not when the object is built.
    return Map.of("hibernate.proxool.pool_alias", alias,
                  "hibernate.connection.provider_class", ManagedConnectionProvider.class.getName());
  }
}
