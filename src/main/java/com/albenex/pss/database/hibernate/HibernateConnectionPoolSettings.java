/*
 * Supplies the Hibernate properties that tie a configuration to one particular connection pool.
 */
package com.albenex.pss.database.hibernate;

import java.util.Map;

public interface HibernateConnectionPoolSettings {
	public Map<String, Object> getConfigurationProperties();
}
