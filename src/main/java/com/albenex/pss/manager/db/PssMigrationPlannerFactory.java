/*
 * Builds the migration planner for the core database, which moves a Hibernate-managed schema under
 * Liquibase. The schema name, the schema and application info repositories and the Hibernate
 * schema context are all built for the vendor's default schema, then handed, with a Liquibase
 * schema manager factory, to HibernateToLiquibaseMigrationPlannerFactory.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.database.DatabaseVendor;
import com.albenex.pss.database.schema.DatabaseMigrationSettings;
import com.albenex.pss.database.schema.DefaultSchemaResolver;
import com.albenex.pss.database.schema.LiquibaseMigrationSettings;
import com.albenex.pss.database.schema.MigrationPlanner;
import com.albenex.pss.database.schema.MigrationPlannerFactory;
import com.albenex.pss.manager.db.schema.HibernateSchemaContext;
import com.albenex.pss.manager.db.schema.HibernateToLiquibaseMigrationPlannerFactory;
import com.albenex.pss.manager.db.schema.JdbcSchemaInfoRepository;
import com.albenex.pss.manager.db.schema.LiquibaseSchemaManagerFactory;
import com.albenex.pss.manager.hibernate.JdbcApplicationInfoRepository;

public class PssMigrationPlannerFactory implements MigrationPlannerFactory {

    private final DatabaseVendor vendor;

    public PssMigrationPlannerFactory(DatabaseVendor vendor) {
        this.vendor = vendor;
    }

    @Override
    public MigrationPlanner createMigrationPlanner(DatabaseMigrationSettings settings) {
        // Both repositories and the context share this one schema name, so the planner reads and
        // writes schema info in the same place the Hibernate context looks.
        String schema = new DefaultSchemaResolver().resolve(vendor);
        JdbcSchemaInfoRepository schemaInfoRepository = new JdbcSchemaInfoRepository(schema);
        JdbcApplicationInfoRepository applicationInfoRepository = new JdbcApplicationInfoRepository(schema);
        HibernateSchemaContext hibernateSchemaContext = new HibernateSchemaContext(schema, schemaInfoRepository, applicationInfoRepository);

        // Precondition: the migration tool settings must be Liquibase settings, or this cast
        // throws ClassCastException.
        LiquibaseMigrationSettings liquibaseMigrationSettings = (LiquibaseMigrationSettings) settings.migrationToolSettings();

        // The dialect and migration source come from the settings passed in, not from this
        // factory's vendor.
        LiquibaseSchemaManagerFactory factory = new LiquibaseSchemaManagerFactory(
                settings.dialect(), settings.migrationSource(), liquibaseMigrationSettings);

        return HibernateToLiquibaseMigrationPlannerFactory.create(
                schemaInfoRepository,
                factory,
                hibernateSchemaContext);
    }
}
