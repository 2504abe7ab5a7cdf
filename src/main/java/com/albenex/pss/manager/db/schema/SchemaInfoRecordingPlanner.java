/*
 * Wraps another planner so that whatever schema change it plans is followed by saving the
 * resulting fingerprint and a fixed manager name to schema_info. Planning passes straight through,
 * and only the executed actions are extended. NoAction stays NoAction, so nothing is written when
 * nothing changes.
 */
package com.albenex.pss.manager.db.schema;

import com.albenex.pss.database.schema.MigrationPlan;
import com.albenex.pss.database.schema.MigrationPlanner;
import com.albenex.pss.database.schema.SchemaMigrationException;
import com.albenex.pss.manager.hibernate.SchemaInfo;

import jakarta.validation.constraints.NotNull;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A decorator for a {@link MigrationPlanner} that records schema information in a database.
 *
 * <p>After any schema migration action is executed, this planner ensures that the
 * database schema's new state, including its fingerprint, is persisted using a
 * given {@link SchemaInfoRepository}.
 *
 * <p>This planner wraps a {@link MigrationPlanner} and modifies its behavior by
 * adding the recording logic to the {@link MigrationPlan.Create} and
 * {@link MigrationPlan.Upgrade} plans, leaving the {@link MigrationPlan.NoAction}
 * plan untouched.
 */
class SchemaInfoRecordingPlanner implements MigrationPlanner {
    private final MigrationPlanner delegate;

    private final SchemaInfoRepository repository;

    /**
     * Written alongside every fingerprint; a later planning run uses it to recognise who owns the
     * schema.
     */
    private final String schemaManager;

    /**
     * Creates a new instance of the {@code SchemaInfoRecordingPlanner}.
     *
     * @param delegate The delegate {@code MigrationPlanner} to wrap.
     * @param repository The repository to use for recording schema information.
     * @param schemaManager The name of the schema manager to record.
     */
    SchemaInfoRecordingPlanner(@NotNull final MigrationPlanner delegate,
                               @NotNull final SchemaInfoRepository repository,
                               @NotNull final String schemaManager) {
        this.delegate = delegate;
        this.repository = repository;
        this.schemaManager = schemaManager;
    }

    /**
     * Generates a schema migration plan that includes recording the schema information.
     *
     * <p>This method calls the delegate planner's {@code getSchemaMigrationPlan}
     * and wraps the resulting {@code Create} and {@code Upgrade} plans with
     * additional logic to record the fingerprint. If the delegate returns a
     * {@code NoAction} plan, this decorator returns the same plan without modification.
     *
     * @param connection The connection to the database that needs to be managed.
     * @return A {@code MigrationPlan} that includes a fingerprint recording step.
     * @throws SchemaMigrationException If an error occurs while generating the plan.
     */
    @Override
    public MigrationPlan getSchemaMigrationPlan(final Connection connection)
            throws SchemaMigrationException {
        // The plan kind is preserved: a Create stays a Create and an Upgrade stays an Upgrade,
        // each with its action wrapped.
        return switch (delegate.getSchemaMigrationPlan(connection)) {
            case final MigrationPlan.Create create ->
                new MigrationPlan.Create(decorated(create::execute));
            case final MigrationPlan.Upgrade update ->
                new MigrationPlan.Upgrade(decorated(update::execute));
            case final MigrationPlan.NoAction noAction ->
                noAction;
        };
    }

    /**
     * Decorates a {@link MigrationPlan.MigrationAction} with a step to record the schema fingerprint.
     *
     * <p>This method creates a new {@code MigrationAction} that first executes the
     * delegate's action. It then takes the returned fingerprint and saves it to the database
     * using the configured {@link SchemaInfoRepository}. If the fingerprint recording fails,
     * a {@link SchemaMigrationException} is thrown.
     *
     * @param action The original {@code MigrationAction} to be decorated.
     * @return A new {@code MigrationAction} with added fingerprint recording logic.
     */
    @NotNull
    private MigrationPlan.MigrationAction decorated(@NotNull final MigrationPlan.MigrationAction action) {
        return connection -> {
            // The wrapped action runs first, and if it throws, nothing is saved.
            final String fingerprint = action.execute(connection);

            try {
                // Saved after the action, on the same connection, with the fingerprint the action
                // returned. Example: an action returning "F" with manager "liquibase" saves ("F",
                // "liquibase").
                repository.save(connection, new SchemaInfo(fingerprint, this.schemaManager));
            } catch (SQLException e) {
                throw new SchemaMigrationException("Failed to persist schema info after schema change", e);
            }

            // Returning the same value leaves the decorated action's result unchanged for its
            // callers.
            return fingerprint;
        };
    }
}
