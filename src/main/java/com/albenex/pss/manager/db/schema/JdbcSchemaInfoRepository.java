/*
 * Reads and writes the single schema_info row that records the schema fingerprint and which
 * manager owns the schema, using plain JDBC against one allow-listed schema. Reads consult
 * database metadata first: whether the table exists and whether it has a schema_manager column
 * decide which query runs, so older tables without that column can still be read. A missing table,
 * an empty table or a missing column leaves the placeholder "unknown" in place. Writes first try
 * an update of every row and insert a fresh row only when nothing was updated.
 */
package com.albenex.pss.manager.db.schema;

import com.albenex.pss.manager.hibernate.SchemaInfo;

import jakarta.validation.constraints.NotNull;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * JDBC implementation of repository that interacts with
 * the schema_info table that contains info about the current schema.
 *
 * This only works for a certain list of types of schemas so ensure to use
 * the constructor with a schema in the {@link #ALLOWED_SCHEMAS} list as to
 * not compromise the SQL statements built here.
 */
public class JdbcSchemaInfoRepository implements SchemaInfoRepository {

    /**
     * A list of schema that are available to be used. This is to ensure
     * that the SQL statements created here are not compromised.
     */
    private static final Set<String> ALLOWED_SCHEMAS = Set.of("public", "dbo");

    /**
     * Validated schema name, concatenated directly into every SQL string below.
     */
    private final String schema;

    /**
     * Create an implementation of the JDBC version of the repository using
     * the given schema.
     *
     * @param schema the schema, which must be one of {@link #ALLOWED_SCHEMAS}
     */
    public JdbcSchemaInfoRepository(final String schema) {
        // Validation runs before the field is set, so no instance ever holds an unlisted schema. A
        // null schema fails inside the Set.of contains check with NullPointerException.
        validateSchema(schema);

        this.schema = schema;
    }

    /**
     * Check that the given schema is allowed. For more details, see {@link #ALLOWED_SCHEMAS}.
     *
     * @param schema the schema to be validated
     */
    private static void validateSchema(@NotNull final String schema) {
        if (!ALLOWED_SCHEMAS.contains(schema)) {
            throw new IllegalArgumentException("Invalid schema specified - " + schema + ". Schema must be one of " + ALLOWED_SCHEMAS);
        }
    }

    /**
     * Checks if the schema_info table exists. The table is expected to be in a schema
     * with the same name as the schema variable.
     *
     * @param connection JDBC connection object to be used to retrieve schema information.
     * @return true iff schema_info table exists in the database
     * @throws SQLException on unhandled SQL exception
     */
    @Override
    public boolean doesTableExist(@NotNull final Connection connection) throws SQLException {
        final DatabaseMetaData metadata = connection.getMetaData();

        // Schema and table are passed as metadata search patterns, and only base tables are
        // counted, not views.
        try (ResultSet results = metadata.getTables(null, schema, "schema_info", new String[] { "TABLE" })) {
            final boolean exists = results.next();
            // A second match is treated as an error rather than picking one of the two.
            if (exists && results.next()) {
                throw new SQLException("More than one table named schema_info found in schema " + schema);
            }

            return exists;
        }
    }

    /**
     * Retrieves the schema_info table from the database. More specifically, this returns
     * the schema_info table found in the schema provided in the constructor.
     *
     * @param connection JDBC connection object to be used to retrieve schema information.
     *
     * @return {@link SchemaInfo}, a model that holds mutable schema_info data.
     * @throws SQLException on unhandled SQL exception
     */
    @Override
    public SchemaInfo get(final Connection connection) throws SQLException {
        // Both values start as "unknown" and stay that way when the table, the row or the
        // schema_manager column is missing, so callers comparing against a real manager name see
        // no match.
        final SchemaInfo info = new SchemaInfo("unknown", "unknown");

        // sanity check: be sure schema_info table exists

        if (doesTableExist(connection)) {
            final boolean hasSchemaManager = doesSchemaManagerColumnExist(connection);
            // The column check picks the query, so a table created before schema_manager existed
            // still yields its fingerprint.
            final String sql = hasSchemaManager ?
                               "SELECT fingerprint, schema_manager FROM " + schema + ".schema_info" :
                               "SELECT fingerprint FROM " + schema + ".schema_info";
            try (PreparedStatement statement = connection.prepareStatement(sql);
                 ResultSet results = statement.executeQuery()) {

                // An empty table leaves both defaults in place.
                if (results.next()) {
                    info.setFingerprint(results.getString("fingerprint"));

                    if (hasSchemaManager) {
                        info.setSchemaManager(results.getString("schema_manager"));
                    }

                    // The table is expected to hold exactly one row, so a second row is an error.
                    if (results.next()) {
                        throw new SQLException("More than one row found in " + schema + ".schema_info");
                    }
                }
            }
        }

        return info;
    }

    /**
     * Queries to see if the schema_info table has the schema_manager column already present
     * or not. The schema_info table is expected to be in a schema with the same name as the
     * schema variable.
     *
     * @param connection JDBC connection object to be used to retrieve schema information.
     *
     * @return a {@code boolean} indicating whether the schema_manager column is present in
     *   the schema_info table or not.
     * @throws SQLException on unhandled SQL exception
     */
    private boolean doesSchemaManagerColumnExist(@NotNull final Connection connection) throws SQLException {
        final DatabaseMetaData metadata = connection.getMetaData();

        // only the schema_manager column is requested; any result means it is present
        try (ResultSet results = metadata.getColumns(null, schema, "schema_info", "schema_manager")) {
            return results.next();
        }
    }

    /**
     * Creates a {@link PreparedStatement} to update the schema_info table.
     *
     * @param connection JDBC connection object to be used to retrieve schema information.
     *
     * @return prepared statement to be used to update the schema_info table
     * @throws SQLException on unhandled SQL exception
     */
    @NotNull
    private PreparedStatement createUpdateSchemaInfoStatement(@NotNull final Connection connection) throws SQLException {
        // There is no WHERE clause, so every row is overwritten, which relies on the single-row
        // layout. Unlike get, this statement needs the schema_manager column to exist.
        final String sql = "UPDATE " + schema + ".schema_info SET fingerprint = ?, schema_manager = ?";

        return connection.prepareStatement(sql);
    }

    /**
     * Creates a {@link PreparedStatement} to insert into the schema_info table if there are no rows.
     *
     * @param connection JDBC connection object to be used to retrieve schema information.
     *
     * @return prepared statement to be used to insert into the schema_info table
     * @throws SQLException on unhandled SQL exception
     */
    @NotNull
    private PreparedStatement createInsertSchemaInfoStatement(@NotNull final Connection connection) throws SQLException {
        final String sql = "INSERT INTO " + schema + ".schema_info (id, version, fingerprint, schema_manager) VALUES (?, ?, ?, ?)";

        return connection.prepareStatement(sql);
    }

    /**
     * Saves an instance of {@link SchemaInfo} into the schema_info table using the {@link Connection}
     * given.
     *
     * @param connection database connection.
     * @param info the info required from the application.
     * @throws SQLException on unhandled SQL exception
     */
    @Override
    public void save(@NotNull final Connection connection, @NotNull final SchemaInfo info) throws SQLException {
        // The update is tried first so that repeated saves keep one row instead of adding more.
        try (PreparedStatement updateStatement = createUpdateSchemaInfoStatement(connection)) {
            updateStatement.setString(1, info.getFingerprint());
            updateStatement.setString(2, info.getSchemaManager());

            // insert the row if there was none to update
            if (updateStatement.executeUpdate() == 0) {
                // Inserted only when the update touched no rows, with id and version both fixed at
                // 0.
                try (PreparedStatement insertStatement = createInsertSchemaInfoStatement(connection)) {
                    insertStatement.setInt(1, 0);
                    insertStatement.setInt(2, 0);
                    insertStatement.setString(3, info.getFingerprint());
                    insertStatement.setString(4, info.getSchemaManager());
                    insertStatement.executeUpdate();
                }
            }
        }
    }

}
