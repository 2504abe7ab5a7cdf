/*
 * Exposes the single Configuration record for a data source; storage and loading belong to
 * SingletonDAO, and getCurrentConfiguration returns its load() result.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.SingletonDAO;
import com.albenex.pss.manager.model.Configuration;

public class ConfigurationDao extends SingletonDAO<Configuration> {

    public ConfigurationDao(DataSourceIdentity dataSourceIdentity) {
        super(Configuration.class, dataSourceIdentity);
    }

    public Configuration getCurrentConfiguration() {
        return load();
    }
}
