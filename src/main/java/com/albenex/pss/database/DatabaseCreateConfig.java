package com.albenex.pss.database;

import jakarta.validation.constraints.NotNull;

/**
 * A configuration object that can be passed into a persistence schema 
 * to make necessary configurations.
 *
 * @param vendor The type of database we are configuring for.
 */
public record DatabaseCreateConfig(
    @NotNull DatabaseVendor vendor,
    @NotNull DatabaseCreateConnectionConfig connectionConfig,
    @NotNull DatabaseCreatePoolConfig poolConfig,
    DatabaseCreateMigrationConfig migrationConfig,
    boolean useAppMutex
) { }
