/*
 * Decides which schema migration a database needs and packages the work as a MigrationPlan to run
 * later. A clean database always gets a Create plan, without consulting a SchemaManager. Any other
 * database gets a SchemaManager from the factory, which chooses between Upgrade and NoAction. Each
 * plan's lambda asks the factory for a fresh manager only when the plan runs, so the manager used
 * for the check is never reused.
 */
package com.albenex.pss.manager.db.schema;

import com.albenex.pss.database.schema.AutoCommitScope;
import com.albenex.pss.database.schema.CleanDatabaseCheck;
import com.albenex.pss.database.schema.MigrationPlan;
import com.albenex.pss.database.schema.MigrationPlanner;
import com.albenex.pss.database.schema.SchemaManager;
import com.albenex.pss.database.schema.SchemaMigrationException;

import jakarta.validation.constraints.NotNull;

import java.sql.Connection;
import java.sql.SQLException;

class SchemaManagerMigrationPlanner implements MigrationPlanner {

	private final CleanDatabaseCheck cleanDatabaseCheck;

	private final SchemaManagerFactory factory;

	public SchemaManagerMigrationPlanner(@NotNull CleanDatabaseCheck cleanDatabaseCheck, @NotNull SchemaManagerFactory factory) {
		this.cleanDatabaseCheck = cleanDatabaseCheck;
		this.factory = factory;
	}

	@NotNull
	private MigrationPlan getCreatePlan() {
		// The lambda receives the connection at execution time, not at planning time, so the same
		// plan object can run against whichever connection the caller passes.
		return new MigrationPlan.Create(connection -> {
			try (AutoCommitScope scope = new AutoCommitScope(connection)) {
				return factory.createSchemaManager(connection).createSchema();
			} catch (SQLException e) {
				// Any SQLException from this block, including one from opening or closing the
				// scope, is rewrapped so callers only handle SchemaMigrationException.
				throw new SchemaMigrationException("Failed to create schema", e);
			}
		});
	}

	@NotNull
	protected MigrationPlan.Upgrade getUpgradePlan() {
		return new MigrationPlan.Upgrade(connection -> {
			try (AutoCommitScope scope = new AutoCommitScope(connection)) {
				return factory.createSchemaManager(connection).updateSchema();
			} catch (SQLException e) {
				throw new SchemaMigrationException("Failed to upgrade schema", e);
			}
		});
	}

	@Override
	public MigrationPlan getSchemaMigrationPlan(Connection connection) throws SchemaMigrationException {
		// The clean-database check runs first, outside any AutoCommitScope, so a SchemaManager is
		// never built for an empty database.
		final boolean requiresCreate = cleanDatabaseCheck.isCleanDatabase(connection);
		if (requiresCreate) {
			return getCreatePlan();
		}

		try (AutoCommitScope scope = new AutoCommitScope(connection)) {
			final SchemaManager manager = factory.createSchemaManager(connection);
			// This manager only answers the question and is discarded when the scope closes,
			// because the Upgrade plan builds its own manager when it runs.
			final boolean requiresUpgrade = manager.isUpdateRequired();
			if (requiresUpgrade) {
				return getUpgradePlan();
			} else {
				return new MigrationPlan.NoAction();
			}
		} catch (SQLException e) {
			throw new SchemaMigrationException("Failed to check if schema upgrade is required", e);
		}
	}

}
