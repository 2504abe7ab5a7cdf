/*
 * Builds any DAO through reflection by calling its constructor that takes a DataSourceIdentity, so
 * every DAO it creates shares the same identity.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.BaseDAO;

/**
 * DaoProvider using the DAO class' DataSourceIdentity constructor.
 *
 */
public class DefaultDaoProvider
        implements DaoProvider {

    private final DataSourceIdentity identity;

    public DefaultDaoProvider(DataSourceIdentity identity) {
        this.identity = identity;
    }

    @Override
    public <T extends BaseDAO> T createDao(Class<T> daoClass) {
        try {
            // Any failure is rethrown as an Error wrapping the cause, for example a missing
            // constructor or one that throws.
            try {
                return daoClass.getDeclaredConstructor(DataSourceIdentity.class).newInstance(identity);
            } catch (NoSuchMethodException e) {
                // DAOs of the core database written without an identity parameter.
                java.lang.reflect.Constructor<T> constructor = daoClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            }
        } catch (Throwable ex) {
            throw new Error(ex);
        }
    }

    @Override
    public DataSourceIdentity getIdentity() {
        return identity;
    }
}
