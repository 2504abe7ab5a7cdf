/*
 * Builds the Hibernate stack for the audit database. The public create method hands the inherited
 * four-argument create a no-op migration planner factory, the audit entity registry and a private
 * stack factory. That factory is called back with the prepared database and Hibernate contexts to
 * construct the instance. Every DAO in its registry is bound to the data-source identity named by
 * the fixed constant.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.database.DatabaseContext;
import com.albenex.pss.database.DatabaseCreateConfig;
import com.albenex.pss.database.connection.DatabaseConnectionException;
import com.albenex.pss.database.hibernate.HibernateContext;
import com.albenex.pss.database.hibernate.HibernateDatabaseStack;
import com.albenex.pss.database.schema.NoopMigrationPlannerFactory;
import com.albenex.pss.manager.db.dao.DefaultDaoProvider;
import com.albenex.pss.manager.hibernate.AuditDatabaseDataAccessRegistry;
import com.albenex.pss.manager.hibernate.AuditDatabaseEntityRegistry;

public class AuditDatabase extends HibernateDatabaseStack<AuditDatabaseDataAccessRegistry> {

    private static final String DATA_SOURCE_IDENTITY = "audit";

    /**
     * Private, so instances come only from the nested factory, reached through create.
     */
    private AuditDatabase(DatabaseContext context, HibernateContext hibernateContext, AuditDatabaseDataAccessRegistry dao) {
        super(context, hibernateContext, dao);
    }

    public static AuditDatabase create(DatabaseCreateConfig config) throws DatabaseConnectionException {
        return create(config, new NoopMigrationPlannerFactory(), new AuditDatabaseEntityRegistry(), new AuditHibernateStackFactory());
    }

    private static class AuditHibernateStackFactory implements HibernateDatabaseStackFactory<AuditDatabase> {

        @Override
        public AuditDatabase create(DatabaseContext databaseContext, HibernateContext hibernateContext) {
            // A new identity is built on every factory call, always from the same constant, and
            // the DAO provider is bound to it.
            DataSourceIdentity identity = new DataSourceIdentity(DATA_SOURCE_IDENTITY);
            AuditDatabaseDataAccessRegistry dao = new AuditDatabaseDataAccessRegistry(new DefaultDaoProvider(identity));
            return new AuditDatabase(databaseContext, hibernateContext, dao);
        }

    }

}
