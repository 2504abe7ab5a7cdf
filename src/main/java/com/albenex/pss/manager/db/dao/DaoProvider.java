/*
 * Creates DAOs bound to one data source identity and reports that identity.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.BaseDAO;

/**
 * Factory for creating DAOs.
 */
public interface DaoProvider {

    <T extends BaseDAO> T createDao(Class<T> daoClass);

    DataSourceIdentity getIdentity();
}
