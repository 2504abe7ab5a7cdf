/*
 * Builds and holds an in-memory model of one database schema, with its tables, sequences, views
 * and schema-level grants, either by reading a live JDBC connection or as an empty shell that DDL
 * definition code fills in. The reading constructor runs examine, which reads JDBC metadata and
 * adds catalog queries that depend on the database type. The add and drop methods queue SQL on a
 * Sql object and change the in-memory maps only when that Sql is not a dry run, so the model keeps
 * matching what has really been executed. The print and getDdl methods turn the model back into
 * SQL.
 */
package com.albenex.pss.manager.schema;

import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.db.PssPostgresDatabaseServer;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

/**
 * Class to hold the structure and behaviour of a complete database schema.
 * Methods support both dynamic addition, dropping, etc of schema objects; and initialisation
 * of DDL objects.
 */
public class Schema {

    /**
     * JDBC metadata column that holds the object name for tables, sequences and views alike.
     */
    private static final String TABLE_NAME                  = "TABLE_NAME";
    String name;
    /**
     * Maps are keyed by the object's own name; the add methods assert that the name is not already
     * present.
     */
    Map<String,Table>                  tables                 = new HashMap<>();
    Map<String, Sequence>              sequences              = new HashMap<>();
    Map<String, View>                  views                  = new HashMap<>();
    Set<SchemaGrant>                   grants                 = new HashSet<>();


    /**
     * A null log is replaced with Log.makeLog() so that examine can log without null checks; the
     * connection must already be open on the database holding the schema.
     */
    public Schema(Connection connection, Log log, String aSchemaName) throws SQLException {
        this.name = aSchemaName;
        examine(connection, log == null ? Log.makeLog() : log, connection.getMetaData());
    }

    /**
     * Shell constructor for use in DDl implementation.
     */
    public Schema(String name) {
        this.name = name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /** Build our schema object tree from specified JDBC connection, which should be connected to the
     * required schema.
     */
    private void examine(Connection connection, Log log, DatabaseMetaData metaData) throws SQLException {
        // Major version of the PostgreSQL server; stays -1 for other database types.
        int postgresVersion = -1;

        // Empty unless the server is PostgreSQL 10 or later, so the partition check in the loop
        // never skips anything on other databases or older servers.
        Set<String> postgresPartitions = Set.of();
        if (DatabaseType.get() == DatabaseType.POSTGRES) {
            log.info("Examining database server");
            postgresVersion = getPostgresServerMajorVersion(connection, log);
            // pg_class.relispartition, which findPostgresPartitions queries, first appeared in
            // PostgreSQL 10, so older servers skip the partition lookup.
            if (postgresVersion >= 10)
                postgresPartitions = findPostgresPartitions(connection);
        }

        log.info("Examining schema " +name);
        /**
         * Read each table, sequence and view in this schema.
         */
        ResultSet res = metaData.getTables(null, this.name, "%", null);
        try {
            while (res.next()) {
                String type = res.getString("TABLE_TYPE");
                if (type == null)
                    continue;
                switch (type) {
                    // In an arrow switch, break only leaves the switch and does not fall into the
                    // next case, so a skipped partition goes straight on to the next row.
                    case "TABLE", "PARTITIONED TABLE" -> {
                        String tableName = res.getString(TABLE_NAME);
                        if (postgresPartitions.contains(tableName))
                            break; // ignore derived partitions, handle the parent partition table
                        new Table(metaData, connection, this, tableName);
                        log.tick(Level.INFO);
                    }
                    case "INDEX", "PARTITIONED INDEX" -> {
                        // noop
                    }
                    case "SEQUENCE" -> {
                        // MS SQL Sequences cannot be accessed via JDBC APIs, so
                        // must be checked for using different lookup.
                        if (DatabaseType.get() == DatabaseType.SQLSERVER)
                            break; // Need to lookup seqs in sys catalog

                        String sequenceName = res.getString(TABLE_NAME);
                        new Sequence(this, connection, sequenceName, postgresVersion);
                        log.tick(Level.INFO);
                    }
                    case "VIEW" -> {
                        String viewName = res.getString(TABLE_NAME);
                        views.put(viewName, new View(this, connection, viewName));
                        log.tick(Level.INFO);
                    }
                    // Any type not listed, such as a system table type, stops the whole
                    // examination with an Error rather than being skipped.
                    default -> {
                        throw new Error("Unrecognised \"table\" type: "+type);
                    }
                }
            }
        } finally {
            // Closing in finally frees the metadata cursor even when a Table, Sequence or View
            // constructor throws.
            res.close();
        }

        // ACLs and SQL Server sequences are read after the metadata loop, which finishes and
        // closes its cursor first.
        if (DatabaseType.get() == DatabaseType.POSTGRES)
            findAclForPostgresql(connection);

        if (DatabaseType.get() == DatabaseType.SQLSERVER)
            findSequencesForSqlServer(connection);
        log.info(". Done");
    }

    /**
     * Returns the names of tables in this schema that are partitions of another table; relkind 'r'
     * and 'p' cover ordinary and partitioned tables, so a nested partitioned partition is also
     * excluded.
     */
    private Set<String> findPostgresPartitions(Connection connection) throws SQLException {
        Set<String> partitions = new HashSet<>();
        try (PreparedStatement ps = connection.prepareStatement("select c.relname from pg_class c join pg_namespace n on n.oid = c.relnamespace where n.nspname = ? and c.relispartition and c.relkind in ('r', 'p')")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    partitions.add(rs.getString(1));
            }
        }
        return partitions;
    }

    /**
     *
     * @param connection the connection to query against
     * @param log the log to be used to write messages
     * @return Int: returns the major version number
     * @throws SQLException - if the query fails or the value returned by PostgresSQL is not usable
     */
    private int getPostgresServerMajorVersion(Connection connection, Log log) throws SQLException {

        // The server_version setting is a string such as "14.2", so only the text before the first
        // dot is parsed: "14.2" splits into "14" and ".2", and the method returns 14.
        try (PreparedStatement ps = connection.prepareStatement("show server_version")) {
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    log.error("PostgresSQL server version could not be found. Attempting to examine schema with compatibility for PostgresSQL %s", PssPostgresDatabaseServer.PgVersion.CURRENT);
                    throw new SQLException("PostgresSQL server version could not be found");
                }

                var versionString = rs.getString(1);
                if (StringUtil.isEmpty(versionString)) {
                    log.error("PostgresSQL server version is empty. Attempting to examine schema with compatibility for PostgresSQL %s", PssPostgresDatabaseServer.PgVersion.CURRENT);
                    throw new SQLException("PostgresSQL server version is empty");
                }

                // A version without a dot yields a one-element array, so split[0] is always
                // present; text with no digits before the first dot fails parseInt and becomes an
                // SQLException.
                var split = versionString.split("\\.");
                var majorVersionString = split[0];
                try {
                    return Integer.parseInt(majorVersionString);
                } catch (NumberFormatException nfex) {
                    log.error(nfex, "PostgresSQL server version %s could not be parsed as a decimal. Attempting to examine schema with compatibility for PostgresSQL %s", versionString, PssPostgresDatabaseServer.PgVersion.CURRENT);
                    throw new SQLException("PostgresSQL server major version could not be parsed");
                }

            }
        }
    }

    /** Microsoft SQL-Server sequences cannot be retrived with JDBC methods collection() methods
     * so we lookup the attributes via a separate catalog query.
     */
    private void findSequencesForSqlServer(Connection connection) throws SQLException {
        // The casts turn the catalog columns into types that getString, getLong, getInt and
        // getBoolean read directly.
        try (PreparedStatement ps = connection.prepareStatement(
                "select " +
                "cast(name as nvarchar(128)) as name, " +
                "cast(start_value as bigint) as startvalue, " +
                "cast(increment as bigint) as increment, " +
                "cast(minimum_value as bigint) as minimum_value, " +
                "cast(maximum_value as bigint) as maximum_value, " +
                "cast(is_cycling as bit ) as is_cycling, " +
                "cache_size from sys.sequences where schema_name(schema_id) = ?")) {

            ps.setString(1, name);
            try (ResultSet ress = ps.executeQuery()) {
                while (ress.next()) {
                    String sequenceName = ress.getString("name");
                    long startValue = ress.getLong("startvalue");
                    long incrementBy = ress.getLong("increment");
                    int cacheSize = ress.getInt("cache_size");
                    long minValue = ress.getLong("minimum_value");
                    long maxValue = ress.getLong("maximum_value");
                    boolean isCycling = ress.getBoolean("is_cycling");
                    new Sequence(this, sequenceName, startValue, incrementBy, cacheSize, isCycling, minValue, maxValue);
                }
            }
        }
    }

    /**
     * Reads the single pg_namespace row for this schema and turns its ACL text into SchemaGrant
     * objects; no row means the name does not match, and that is treated as fatal.
     */
    void findAclForPostgresql(Connection connection) throws SQLException {

        /** Read the existing grants on this schema.
         */
        PreparedStatement ps = connection.prepareStatement("select nspacl from pg_namespace where nspname = ?");
        try {
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();
            boolean gotRow = rs.next();
            if (!gotRow)
                throw new Error("Could not find ACL for database schema "+this.name+". Check schema.schemaName is consistent with the name of the schema.");
            Object acl = rs.getObject(1);
            // A null nspacl adds no grants, leaving the set empty.
            if (acl != null)
                grants.addAll(SchemaGrant.fromAcl(this, acl.toString()));
            gotRow = rs.next();
            // Schema names are unique in pg_namespace, so a second row is not expected; this is
            // only checked when assertions are enabled.
            assert !gotRow;
        } finally {
            // Closing the statement here also closes its result set under JDBC rules.
            ps.close();
        }
    }

    /**
     * Queues the GRANT statement; in a dry run the grant set is left unchanged, so a later diff
     * still sees the grant as missing.
     */
    void addGrant(Sql sql, SchemaGrant grant) {
        assert !grants.contains(grant);
        sql.addExecute(grant.createSql());
        if (!sql.isDryRun())
            grants.add(grant);
    }

    void dropGrant(Sql sql, SchemaGrant grant) {
        assert grants.contains(grant);
        sql.addExecute(grant.dropSql());
        if (!sql.isDryRun())
            grants.remove(grant);
    }

    /** Output a printable representation of this schema.
     */
    void print(Log log) {
        // Tables get the same Sql for normal and deferred constraint output and no index deferral,
        // so everything is printed as one script.
        Sql sql = new Sql(log);
        sql.addExecute(createSql());
        for (Table t : tables.values()) {
            t.create(sql, sql, false);
        }

        for (Sequence s : sequences.values())
            s.create(sql);

        for (View v : views.values()) {
            v.create(sql);
        }
        for (Grant g : grants) {
            sql.addExecute(g.createSql());
        }
        sql.print();
    }

    /** Returns SQL to create the schema, to pass to Sql.addExecute() */
    String createSql() {
        // toString returns the name after StringUtil.sqlIdentifier, so every statement built here
        // uses that form of the name.
        return "create schema " + this;
    }

    /** Returns SQL to drop the schema, to pass to Sql.addExecute() */
    String dropSql() {
        return "drop schema "+this+" cascade";
    }

    /** Returns SQL to rename the schema, to pass to Sql.addExecute() */
    String alterSql(String oldName) {
        // Only oldName needs formatting here, because the new name comes from toString.
        return "alter schema "+ StringUtil.sqlIdentifier(oldName)+" rename to "+this;
    }

    public String toString() {
        return StringUtil.sqlIdentifier(name);
    }

    /**
     * Note we don't consider the schema grants here, as they're not part of the schema().
     * @param obj compare against
     * @return true if we have the same name
     */
    public boolean equals(Object obj) {
        // Identity means name only: two schemas with the same name are equal, and hash the same,
        // whatever their tables, views or grants.
        if (obj == this)
            return true;
        if (obj instanceof Schema schema) {
            return schema.name.equals(name);
        }
        return false;
    }

    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Tables are checked by name alone; deferredConstraintSql and deferIndexes are passed straight
     * to Table.create to decide where constraint and index statements go.
     */
    public void addTable(Sql sql, Sql deferredConstraintSql, Table table, boolean deferIndexes) {
        assert !tables.containsKey(table.name);
        table.create(sql, deferredConstraintSql, deferIndexes);
        if (!sql.isDryRun())
            tables.put(table.name, table);
    }

    /**
     * Add a new table to our schema; but don't generate SQL because this will be handled via DDL table definition.
     */
    public void addDdlTable(Table table) {
        /**
         * We don't yet support multiple table definitions using Hibernate DDL anotation.
         */
        if (tables.containsKey(table.name))
            throw new Error("Duplicate definition of table "+table.name);
        // Unlike addTable, this always records the table and queues no SQL, and the duplicate
        // check stays active without assertions.
        tables.put(table.name, table);
    }

    /**
     * Add new SchemaGrant to our schema, but don't generate SQL; used in DDL table definition code to
     * handle overriding/supplemental definitions of schema grants.
     * @param grant to add
     */
    public void addDdlSchemaGrant(SchemaGrant grant) {
        assert !grants.contains(grant);
        grants.add(grant);
    }

    /** Drop the table, also dropping from the table list. */
    public void dropTable(Sql sql, Table table) {
        assert tables.containsKey(table.name);
        table.drop(sql);
        if (!sql.isDryRun())
            tables.remove(table.name);
    }

    public void addView(Sql sql, View view) {
        view.create(sql);
        // The duplicate-name assertion runs only when the view is actually recorded, not in a dry
        // run.
        if (!sql.isDryRun()) {
            assert !views.containsKey(view.name);
            views.put(view.name, view);
        }
    }

    public void dropView(Sql sql, View view) {
        assert views.containsKey(view.name);
        view.drop(sql);
        if (!sql.isDryRun())
            views.remove(view.name);
    }

    public void addSequence(Sql sql, Sequence sequence) {
        sequence.create(sql);
        if (!sql.isDryRun()) {
            assert !sequences.containsKey(sequence.name);
            sequences.put(sequence.name, sequence);
        }
    }

    /**
     * Add a new sequence to our schema with no SQL generation - the sequence will be added to our DB separately.
     * This method is intended for use in DDL overriding modules
     * @param aSequence to add.
     */
    public void addDdlSequence(Sequence aSequence) {
        assert !sequences.containsKey(aSequence.name);
        sequences.put(aSequence.name, aSequence);
    }

    public void dropSequence(Sql sql, Sequence sequence) {
        assert sequences.containsKey(sequence.name);
        sequence.drop(sql);
        if (!sql.isDryRun())
            sequences.remove(sequence.name);
    }

    public Map<String,Table> getTables() {
        // Returns the live map, so changes by callers change this schema directly.
        return tables;
    }

    public Map<String, Sequence> getSequences() {
        return sequences;
    }

    /** Return a DDl required to generate this schema from scratch. */
    public List<String> getDdl() throws SQLException {
        // Diffs an empty shell Schema with the same name against this one, so every object here is
        // treated as something to create.
        SchemaDiff schemaDiff = new SchemaDiff(new Schema(getName()), this, new GenericUpgrader(""));
        return schemaDiff.generateDdl();
    }

    /** Validate this object against database specific rules, throw an error otherwise.
     */
    public void checkValid() {
        // The validator returns all problems together, and they are joined one per line into a
        // single Error.
        List<String> errs = SchemaValidator.validateSchema(this);
        if (!errs.isEmpty())
            throw new Error("Invalid types detected in schema for "+ DatabaseType.get()+": "+ errs.stream().collect(Collectors.joining("\n")));
    }
}
