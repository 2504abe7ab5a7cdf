/*
 * Wires the legacy-to-Liquibase migration from four parts: a clean-database check, the legacy
 * planner, the Liquibase-side planner and a recording decorator. The clean check and the
 * schema_info repository are shared, so every stage agrees on whether the database is new and
 * reads ownership from the same table. After any executed plan, the outer decorator saves the
 * final fingerprint together with the Liquibase manager name. That saved name is what lets the
 * target planner claim the database on the next run.
 */
package com.albenex.pss.manager.db.schema;

import com.albenex.pss.database.schema.CleanDatabaseCheck;
import com.albenex.pss.database.schema.MigrationPlanner;
import com.albenex.pss.database.schema.SchemaMigrationException;

import jakarta.validation.constraints.NotNull;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

/**
 * A factory class to create a {@link MigrationPlanner} for migrating a database
 * from a Hibernate-managed schema to a Liquibase-managed schema.
 *
 * <p>This migration is a two-step process. First, it applies the legacy Hibernate
 * schema upgraders to bring the schema to the final legacy version. It then hands
 * over control to Liquibase, which handles the subsequent schema changes.
 *
 * <p>This factory orchestrates the creation of a combined {@code MigrationPlanner}
 * that performs both stages of this migration.
 */
public class HibernateToLiquibaseMigrationPlannerFactory {


    // Private constructor to prevent instantiation, as this is a static factory class.
    private HibernateToLiquibaseMigrationPlannerFactory() {}

    /**
     * Creates and returns a {@link MigrationPlanner} that orchestrates a two-step
     * migration from Hibernate to Liquibase.
     *
     * <p>If the database is already managed by Liquibase, the returned planner simply
     * returns the Liquibase migration plan. Otherwise, if a {@link HibernateMigrationPlanner}
     * upgrade is required, it creates a plan that first runs the Hibernate upgrade and then
     * the Liquibase upgrade; if not, the Liquibase migration plan is returned.
     *
     * <p>Additionally, the planner is wrapped in a {@link SchemaInfoRecordingPlanner}.
     * This ensures that after a migration is complete, the database's
     * metadata is updated to reflect its new state, and that
     * Liquibase is now the schema management system for the database.
     *
     * @param repository A repository for accessing and managing schema information.
     * @param factory A factory for creating a {@link com.albenex.pss.database.schema.SchemaManager} to be used by Liquibase.
     * @param hibernateSchemaContext A context containing the necessary information for
     * managing the Hibernate schema.
     * @return A {@link MigrationPlanner} that handles the entire migration path.
     */
    @NotNull
    public static MigrationPlanner create(@NotNull final SchemaInfoRepository repository,
                                          @NotNull final SchemaManagerFactory factory,
                                          @NotNull final HibernateSchemaContext hibernateSchemaContext) {

        // Fails fast when the planner is built, rather than at first planning, if any collaborator
        // is null.
        Objects.requireNonNull(repository,
                               "repository must not be null");
        Objects.requireNonNull(factory,
                               "factory must not be null");
        Objects.requireNonNull(hibernateSchemaContext,
                               "hibernateSchemaContext must not be null");

        // A database counts as clean exactly when no schema_info table exists. An SQLException
        // during that lookup becomes a SchemaMigrationException.
        final CleanDatabaseCheck cleanDatabaseCheck = connection -> {
            try {
                return !repository.doesTableExist(connection);
            } catch (final SQLException e) {
                throw new SchemaMigrationException("Failed to check if database is clean", e);
            }
        };

        // On a clean database this planner returns NoAction, so the combined planner falls through
        // to the target.
        final HibernateMigrationPlanner source = new HibernateMigrationPlanner(cleanDatabaseCheck,
                                                                               hibernateSchemaContext);

        // Reads the same repository, so it claims the database only after the recorder has saved
        // the Liquibase name.
        final PssSchemaManagerMigrationPlanner target =
                new PssSchemaManagerMigrationPlanner(cleanDatabaseCheck,
                                                     factory,
                                                     repository);

        final HibernateToLiquibaseMigrationPlanner planner = new HibernateToLiquibaseMigrationPlanner(source,
                                                                                                      target);

        // Example: a legacy database with a stored fingerprint but no schema manager is not
        // claimed by the target. If the legacy planner wants an upgrade, both stages run, and
        // afterwards the target's fingerprint is saved with "liquibase". The next start then goes
        // straight to the target.
        return new SchemaInfoRecordingPlanner(planner,
                                              repository,
                                              PssSchemaManagerMigrationPlanner.SCHEMA_MANAGER_NAME);
    }
}
