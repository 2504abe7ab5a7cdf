/*
 * Chooses between a legacy source planner and a target planner that can take over ownership of the
 * schema. When the legacy stage still has work, it chains the two upgrade actions into one. Which
 * planner is consulted depends on whether the target already claims the schema. Ownership
 * therefore has to be recorded somewhere the target can read, or the legacy stage is consulted
 * again on later runs.
 */
package com.albenex.pss.manager.db.schema;

import com.albenex.pss.database.schema.MigrationPlan;
import com.albenex.pss.database.schema.MigrationPlanner;
import com.albenex.pss.database.schema.SchemaMigrationException;

import jakarta.validation.constraints.NotNull;

import java.sql.Connection;

/**
 * A {@link MigrationPlanner} implementation that performs a two-step migration.
 *
 * <p>This planner combines migration plans from two different sources: a source
 * {@link MigrationPlanner} and a target {@link TargetMigrationPlanner}. It is useful for
 * scenarios where a schema needs to be migrated in two stages, for example, from
 * an old schema management system to a newer one.
 *
 * <p>The logic is as follows: if the target planner indicates it is already managing
 * the schema, only the target's migration plan is used. Otherwise, if the source planner
 * requires an upgrade, a combined plan is created that first runs the source upgrade and
 * then the target's upgrade plan; if not, the target's migration plan is used.
 *
 * @see MigrationPlanner
 * @see TargetMigrationPlanner
 */
class HibernateToLiquibaseMigrationPlanner implements MigrationPlanner {

    private final MigrationPlanner source;

    private final TargetMigrationPlanner target;

    /**
     * Creates a new instance of {@code HibernateToLiquibaseMigrationPlanner}.
     *
     * @param source the migration planner for the source schema system
     * @param target the migration planner for the target schema system
     */
    public HibernateToLiquibaseMigrationPlanner(@NotNull final MigrationPlanner source,
                                                @NotNull final TargetMigrationPlanner target) {
        this.source = source;
        this.target = target;
    }

    /**
     * Returns a migration plan for a two-stage migration.
     *
     * <p>If the {@code target} planner is already managing the schema, its own migration
     * plan is returned. Otherwise the {@code source} planner's migration plan is checked:
     * if it requires an upgrade, the returned plan runs the {@code source} upgrade followed
     * by the {@code target} planner's upgrade plan. If no upgrade is required by the
     * {@code source}, the {@code target} planner's migration plan is returned.
     *
     * @param connection the connection to the database that needs to be migrated
     * @return a migration plan that performs the two-step migration
     * @throws SchemaMigrationException if an error occurs during the planning phase
     */
    @Override
    public MigrationPlan getSchemaMigrationPlan(final Connection connection)
            throws SchemaMigrationException {
        // Checked before the source, so once the target claims the database the source planner is
        // never asked and its legacy checks never run.
        if (target.isManagingSchema(connection)) {
            return target.getSchemaMigrationPlan(connection);
        } else {
            // Planning the source may read the database and may throw, but its plan is not
            // executed yet.
            final MigrationPlan sourcePlan = source.getSchemaMigrationPlan(connection);

            if (sourcePlan instanceof final MigrationPlan.Upgrade sourceUpdate) {
                // Both stages run in order on the connection the executor supplies. Only the
                // target's fingerprint is returned, so the source action's result is dropped.
                return new MigrationPlan.Upgrade(migrationConnection -> {
                    sourceUpdate.execute(migrationConnection);
                    // The target's upgrade plan is obtained when the action runs, not at planning
                    // time.
                    return target.getUpgradePlan().execute(migrationConnection);
                });
            } else {
                // Reached for NoAction or any other kind of source plan, and the target then plans
                // on its own.
                return target.getSchemaMigrationPlan(connection);
            }
        }
    }

}
