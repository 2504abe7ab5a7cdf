/*
 * Pairs a migration source with Liquibase settings; DatabaseContext feeds both into its migration
 * planner.
 */
package com.albenex.pss.database;

import com.albenex.pss.database.schema.LiquibaseMigrationConfig;

import jakarta.validation.constraints.NotNull;

public record DatabaseCreateMigrationConfig(
    @NotNull String migrationSource,
    @NotNull LiquibaseMigrationConfig liquibaseConfig
) { }
