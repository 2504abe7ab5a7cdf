/*
 * Plans the legacy-schema stage of migration. It decides whether an existing database needs
 * upgrading along the legacy upgrade path and, if so, returns an Upgrade plan whose action
 * performs that upgrade later. A clean database yields NoAction here, which leaves creation to
 * whichever planner combines with this one. Planning and execution both go through the shared
 * HibernateSchemaContext. The requirements computed while planning are captured by the returned
 * action and reused when it runs, so the live schema is not read again between the two steps.
 */
package com.albenex.pss.manager.db.schema;

import com.albenex.pss.database.schema.AutoCommitScope;
import com.albenex.pss.database.schema.CleanDatabaseCheck;
import com.albenex.pss.database.schema.MigrationPlan;
import com.albenex.pss.database.schema.MigrationPlanner;
import com.albenex.pss.database.schema.SchemaMigrationException;
import com.albenex.pss.manager.db.LegacySchemaUpgradePath;
import com.albenex.pss.manager.hibernate.SchemaCreateFailed;
import com.albenex.pss.manager.hibernate.SchemaUpgradeFailed;

import jakarta.validation.constraints.NotNull;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Implementation of the {@link MigrationPlanner} interface.
 *
 * This implementation is designed for Hibernate framework databases.
 */
class HibernateMigrationPlanner implements MigrationPlanner {

    /**
     * Decides whether the database holds no existing schema; when it reports clean, the legacy
     * check is never attempted.
     */
    private final CleanDatabaseCheck cleanDatabaseCheck;

    /**
     * Does the fingerprint comparison at planning time and the actual upgrade when the plan
     * executes.
     */
    private final HibernateSchemaContext hibernateSchemaContext;

    /**
     * Creates a new Hibernate Planner using the provided clean database check and schema context.
     * @param cleanDatabaseCheck the clean database check
     * @param hibernateSchemaContext the Hibernate schema context
     */
    public HibernateMigrationPlanner(@NotNull final CleanDatabaseCheck cleanDatabaseCheck,
                                     @NotNull final HibernateSchemaContext hibernateSchemaContext) {
        this.cleanDatabaseCheck = cleanDatabaseCheck;
        this.hibernateSchemaContext = hibernateSchemaContext;
    }

    /**
     * Returns an upgrade plan for the given upgrade requirements.
     *
     * @param requirements the upgrade requirements
     * @return the upgrade plan
     */
    @NotNull
    private MigrationPlan getUpgradePlan(@NotNull final UpgradeRequirements requirements) {
        // The lambda runs only when the plan is executed, possibly well after planning, and it
        // closes over the requirements object built during planning.
        return new MigrationPlan.Upgrade(connection -> {
            try (AutoCommitScope ignored = new AutoCommitScope(connection)) {
                hibernateSchemaContext.upgradeSchemaIfRequired(connection, requirements);
                // The returned value is the legacy target fingerprint, the one a decorating
                // planner may persist, so it describes the schema after the upgrade.
                return requirements.newFingerprint;
            } catch (final SQLException | SchemaCreateFailed | SchemaUpgradeFailed e) {
                // All checked failures are rewrapped as SchemaMigrationException so the executor
                // handles a single exception type.
                throw new SchemaMigrationException("Failed to upgrade schema", e);
            }
        });
    }

    /**
     * Returns a migration plan for the given connection.
     *
     * @param connection the database connection
     * @return the migration plan
     * @throws SchemaMigrationException if there is a problem creating the plan
     */
    @Override
    public MigrationPlan getSchemaMigrationPlan(final Connection connection) throws SchemaMigrationException {
        // Checked first so that an empty database never touches schema_info or the legacy
        // upgraders.
        if (cleanDatabaseCheck.isCleanDatabase(connection)) {
            return new MigrationPlan.NoAction();
        }

        final UpgradeRequirements requirements;
        try (AutoCommitScope ignored = new AutoCommitScope(connection)) {
            // Compares the stored fingerprint with the legacy final fingerprint. This can throw
            // when the registered upgraders do not end at that fingerprint, even if no upgrade
            // would be needed.
            requirements = hibernateSchemaContext.checkIfUpgradeRequired(connection,
                                                                         LegacySchemaUpgradePath.getUpgrader(),
                                                                         LegacySchemaUpgradePath.getFinalFingerprint());
        } catch (SQLException | SchemaUpgradeFailed e) {
            throw new SchemaMigrationException("Failed checking if schema update is required", e);
        }

        // False when the stored fingerprint already equals the legacy final fingerprint.
        if (requirements.upgradeRequired) {
            return getUpgradePlan(requirements);
        }

        // If we get to this point, the database is not clean, nor does it need an upgrade.
        return new MigrationPlan.NoAction();
    }



}
