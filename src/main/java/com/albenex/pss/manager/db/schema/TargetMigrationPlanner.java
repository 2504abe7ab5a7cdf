/*
 * Extends MigrationPlanner for planners that may or may not own a database's schema, letting
 * callers test isManagingSchema on a connection and fetch an upgrade plan directly.
 */
package com.albenex.pss.manager.db.schema;

import com.albenex.pss.database.schema.MigrationPlan;
import com.albenex.pss.database.schema.MigrationPlanner;
import com.albenex.pss.database.schema.SchemaMigrationException;

import jakarta.validation.constraints.NotNull;

import java.sql.Connection;

interface TargetMigrationPlanner extends MigrationPlanner {

	boolean isManagingSchema(@NotNull Connection connection) throws SchemaMigrationException;

	@NotNull
	MigrationPlan.Upgrade getUpgradePlan();

}
