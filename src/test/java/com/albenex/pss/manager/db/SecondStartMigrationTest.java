package com.albenex.pss.manager.db;

import com.albenex.pss.database.DatabaseVendor;
import com.albenex.pss.database.schema.DatabaseMigrationSettings;
import com.albenex.pss.database.schema.LiquibaseMigrationConfig;
import com.albenex.pss.database.schema.MigrationPlan;
import com.albenex.pss.database.schema.MigrationPlanner;
import com.albenex.pss.testsupport.StartedService;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/**
 * The next start of the service plans its schema migration on the database its first start made (the planner the
 * service builds, on the started service's database): nothing is left to migrate, so the next start goes ahead.
 */
class SecondStartMigrationTest {

    @Test
    void theDatabaseTheFirstStartMadeNeedsNoMigration() throws Exception {
        StartedService service = StartedService.get();
        MigrationPlanner planner = new PssMigrationPlannerFactory(DatabaseVendor.POSTGRESQL).createMigrationPlanner(
                DatabaseMigrationSettings.builder()
                        .forVendor(DatabaseVendor.POSTGRESQL)
                        .migrationSource(PssDatabase.CORE_DATABASE_MIGRATION_SOURCE)
                        .withLiquibase(new LiquibaseMigrationConfig(Set.of()))
                        .build());
        try (Connection connection = service.database()) {
            assertInstanceOf(MigrationPlan.NoAction.class, planner.getSchemaMigrationPlan(connection));
        }
    }
}
