package com.albenex.pss.database.schema;

/**
 * Settings for managing database migrations with a specific database migration tool.
 */
public sealed interface DatabaseMigrationToolSettings permits LiquibaseMigrationSettings
{
}
