/*
 * Returns the stored key management service configuration, or an empty Optional when no row
 * exists; unlike the installation flags, nothing is created here when it is missing.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.SingletonDAO;
import com.albenex.pss.manager.model.KeyManagementServiceConfiguration;

import java.util.Optional;

public class KeyManagementServiceConfigurationDao extends SingletonDAO<KeyManagementServiceConfiguration> {

	public KeyManagementServiceConfigurationDao(DataSourceIdentity identity) {
		super(KeyManagementServiceConfiguration.class, identity);
	}
	public Optional<KeyManagementServiceConfiguration> get() {
		return findAll().stream().findFirst();
	}

}
