/*
 * Supplies the Hibernate properties that tell a configuration where to get connections.
 */
package com.albenex.pss.manager.hibernate;

import java.util.Map;

public interface HibernateConnectionPoolSettings {
  Map<String,Object> getConfigurationProperties();
}
