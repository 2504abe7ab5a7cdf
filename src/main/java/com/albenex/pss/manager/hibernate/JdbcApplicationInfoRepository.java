/*
 * Reads and writes the single-row application_info table, which holds the last accessing version,
 * the version that last updated the schema, and the schema hash, using plain JDBC on a connection
 * the caller supplies. The schema name is checked against a fixed allowlist at construction
 * because it is joined into every SQL string. get returns placeholder values when the table or its
 * row is missing. save updates the row, or inserts one when no row exists, and neither method
 * commits or closes the connection.
 */
package com.albenex.pss.manager.hibernate;

import jakarta.validation.constraints.NotNull;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class JdbcApplicationInfoRepository implements ApplicationInfoRepository {
    /**
     * Only these two names pass validation; public is the usual PostgreSQL default schema and dbo
     * the SQL Server one.
     */
    private static final Set<String> ALLOWED_SCHEMAS = Set.of("public", "dbo");
    private final String schema;

    public JdbcApplicationInfoRepository(String schema) {
        validateSchema(schema);
        this.schema = schema;
    }

    private static void validateSchema(@NotNull String schema) {
        if (!ALLOWED_SCHEMAS.contains(schema)) {
            throw new IllegalArgumentException("Invalid schema specified - " + schema + ". Schema must be one of " + ALLOWED_SCHEMAS);
        }
    }

    @Override
    public boolean doesTableExist(@NotNull Connection connection) throws SQLException {
        DatabaseMetaData metadata = connection.getMetaData();
        // Searches only the configured schema for ordinary tables with this name; more than one
        // match is treated as an error rather than picking one.
        try (ResultSet results = metadata.getTables(null, schema, "application_info", new String[]{"TABLE"})) {
            boolean exists = results.next();
            if (exists && results.next()) {
                throw new SQLException("More than one table named application_info found in schema " + schema);
            }
            return exists;
        }
    }

    @Override
    @NotNull
    public ApplicationInfo get(@NotNull Connection connection) throws SQLException {
        // Every field starts as unknown, so a missing or empty table yields this placeholder
        // rather than null.
        ApplicationInfo info = new ApplicationInfo("unknown", "unknown", "unknown");
        if (doesTableExist(connection)) {
            String sql = "SELECT recently_accessed_by_version, previous_schema_updated_by_version, previous_schema_hash FROM " + schema + ".application_info";
            try (PreparedStatement statement = connection.prepareStatement(sql);
                 ResultSet results = statement.executeQuery()) {
                if (results.next()) {
                    info.setRecentlyAccessedByVersion(results.getString("recently_accessed_by_version"));
                    info.setPreviousSchemaUpdatedByVersion(results.getString("previous_schema_updated_by_version"));
                    info.setPreviousSchemaHash(results.getString("previous_schema_hash"));
                    // A second row breaks the single-row rule, so the read fails even though the
                    // first row was already copied into info.
                    if (results.next()) {
                        throw new SQLException("More than one row found in " + schema +  ".application_info");
                    }
                }
            }
        }
        return info;
    }

    @NotNull
    private PreparedStatement createUpdateApplicationInfoStatement(@NotNull Connection connection) throws SQLException {
        String sql = "UPDATE " + schema + ".application_info SET recently_accessed_by_version = ?, previous_schema_updated_by_version = ?, previous_schema_hash = ?";
        return connection.prepareStatement(sql);
    }

    @NotNull
    private PreparedStatement createInsertApplicationInfoStatement(@NotNull Connection connection) throws SQLException {
        String sql = "INSERT INTO  " + schema + ".application_info (id, version, recently_accessed_by_version, previous_schema_updated_by_version, previous_schema_hash) VALUES (?, ?, ?, ?, ?)";
        return connection.prepareStatement(sql);
    }

    @Override
    public void save(@NotNull Connection connection, @NotNull ApplicationInfo applicationInfo) throws SQLException {
        try (PreparedStatement updateStatement = createUpdateApplicationInfoStatement(connection)) {
            updateStatement.setString(1, applicationInfo.getRecentlyAccessedByVersion());
            updateStatement.setString(2, applicationInfo.getPreviousSchemaUpdatedByVersion());
            updateStatement.setString(3, applicationInfo.getPreviousSchemaHash());
            // executeUpdate returns the number of rows changed; zero means the table is empty, so
            // the row is inserted instead. The update has no WHERE clause and rewrites every row.
            if (updateStatement.executeUpdate() == 0) {
                try (PreparedStatement insertStatement = createInsertApplicationInfoStatement(connection)) {
                    // The inserted row always gets id 0 and version 0.
                    insertStatement.setInt(1, 0);
                    insertStatement.setInt(2, 0);
                    insertStatement.setString(3, applicationInfo.getRecentlyAccessedByVersion());
                    insertStatement.setString(4, applicationInfo.getPreviousSchemaUpdatedByVersion());
                    insertStatement.setString(5, applicationInfo.getPreviousSchemaHash());
                    insertStatement.executeUpdate();
                }
            }
        }
    }
}
