/*
 * Builds a model of one database table, either by reading a live PostgreSQL or SQL Server database
 * or through DDL-definition calls, and turns that model back into SQL. The reading constructor
 * runs its readers in a fixed order: columns, primary key, foreign keys, unique constraints, then
 * indexes. The unique-constraint reader returns the names of the indexes behind the primary key
 * and the unique constraints, so the index reader can skip them and no constraint shows up twice.
 * Choices that differ between databases follow DatabaseType.get(). create() puts the table on one
 * Sql and the constraints on a deferred one, so every table exists before any constraint between
 * tables is added.
 */
package com.albenex.pss.manager.schema;

import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.schema.parser.WhereClauseNormalizer;
import com.albenex.pss.util.StringUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * One table of a {@link Schema}: its columns in order, primary key, unique constraints, foreign
 * keys and indexes. It is read from a live database through JDBC metadata and catalog queries, or
 * built up from DDL by the schema parser.
 */
public class Table {
    final Schema schema;
    final String name;
    /**
     * Keeps the column order, by ordinal position when read and by definition order from DDL;
     * createTableSql() writes the columns in this order.
     */
    final LinkedHashMap<String, Column> columns = new LinkedHashMap<>();
    /**
     * Stays null when the table has no primary key; createTableSql() then leaves the key out.
     */
    PrimaryKey primaryKey;
    final Map<String, Unique> uniqueConstraints = new LinkedHashMap<>();
    final Map<String, ForeignKey> fkConstraints = new LinkedHashMap<>();
    final Map<String, Index> indexes = new LinkedHashMap<>();

    /** An empty table for DDL definition; the caller adds it to the schema. */
    public Table(Schema schema, String name) {
        this.schema = schema;
        this.name = name;
    }

    /** Reads the table from the database and adds it to the schema. */
    Table(DatabaseMetaData metaData, Connection connection, Schema schema, String name) throws SQLException {
        this(schema, name);
        readColumns(metaData);
        readPrimaryKey(metaData);
        readForeignKeys(metaData);
        // The primary key must be read first, because readUniqueConstraints() adds its name to the
        // set of indexes to skip.
        Set<String> constraintIndexes = readUniqueConstraints(connection);
        readIndexes(metaData, connection, constraintIndexes);
        // The table is registered only after every read has succeeded; if any read throws, the
        // schema never gets this table.
        schema.tables.put(name, this);
    }

    private void readColumns(DatabaseMetaData metaData) throws SQLException {
        // getColumns takes search patterns, so the table name is escaped to stop "_" or "%" from
        // matching other tables; the "%" pattern matches every column.
        try (ResultSet rs = metaData.getColumns(null, schema.getName(), escapePattern(metaData, name), "%")) {
            // Sorting by ORDINAL_POSITION gives the declared column order whatever order the
            // metadata rows arrive in.
            TreeMap<Integer, Column> ordered = new TreeMap<>();
            while (rs.next()) {
                String columnName = rs.getString("COLUMN_NAME");
                int sqlType = rs.getInt("DATA_TYPE");
                String typeName = canonicalTypeName(rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"));
                // A NULLABLE value of columnNullableUnknown counts as nullable; only columnNoNulls
                // makes the column not null.
                boolean nullable = rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls;
                String def = rs.getString("COLUMN_DEF");
                ordered.put(rs.getInt("ORDINAL_POSITION"), new Column(columnName, typeName, sqlType, nullable, def));
            }
            for (Column c : ordered.values())
                columns.put(c.name, c);
        }
    }

    /** The name as a JDBC metadata search pattern that matches only itself. */
    private static String escapePattern(DatabaseMetaData metaData, String s) throws SQLException {
        String esc = metaData.getSearchStringEscape();
        if (esc == null || esc.isEmpty())
            return s;
        // The escape itself is doubled first, since doing it last would also double the escapes
        // added before "_" and "%"; with escape "\", "a_b" becomes "a\_b".
        return s.replace(esc, esc + esc).replace("_", esc + "_").replace("%", esc + "%");
    }

    /**
     * Writes a type read from JDBC metadata the way DDL writes it: PostgreSQL keeps its internal
     * names (int8, bool, ...) with a length for varchar; SQL Server gets "max" for unbounded types
     * and the precision of datetime2.
     */
    static String canonicalTypeName(String typeName, int size, int digits) {
        // Lower-casing lets the cases below match whatever case the driver reports.
        String t = typeName.toLowerCase();
        switch (DatabaseType.get()) {
            case POSTGRES:
                return switch (t) {
                    // bpchar is written as char. A size of 50 gives "varchar(50)"; a size of 0 or
                    // Integer.MAX_VALUE gives no length.
                    case "varchar", "bpchar" -> (t.equals("bpchar") ? "char" : "varchar") + (size > 0 && size < Integer.MAX_VALUE ? "(" + size + ")" : "");
                    // A size of 10 with 2 digits gives "numeric(10,2)"; a size of 0, or 1000 and
                    // above, gives plain "numeric".
                    case "numeric" -> size > 0 && size < 1000 ? "numeric(" + size + "," + digits + ")" : "numeric";
                    default -> t;
                };
            case SQLSERVER:
            // Any database type other than POSTGRES follows the SQL Server rules.
            default:
                // Drops the identity suffix, so "int identity" becomes "int".
                t = t.replace(" identity", "");
                return switch (t) {
                    // A size of 100 gives "nvarchar(100)"; a size of 0 or above 8000 gives
                    // "nvarchar(max)".
                    case "nvarchar", "varchar", "varbinary" -> t + (size <= 0 || size >= Integer.MAX_VALUE || size > 8000 ? "(max)" : "(" + size + ")");
                    // A datetime2 with 7 digits gives "datetime2(7)".
                    case "datetime2" -> "datetime2(" + digits + ")";
                    default -> t;
                };
        }
    }

    private void readPrimaryKey(DatabaseMetaData metaData) throws SQLException {
        try (ResultSet rs = metaData.getPrimaryKeys(null, schema.getName(), name)) {
            TreeMap<Integer, String> cols = new TreeMap<>();
            String pkName = null;
            while (rs.next()) {
                cols.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                // Every row of one key carries the same PK_NAME, so keeping the last one is
                // enough.
                pkName = rs.getString("PK_NAME");
            }
            if (!cols.isEmpty())
                primaryKey = new PrimaryKey(pkName, new ArrayList<>(cols.values()));
        }
    }

    private void readForeignKeys(DatabaseMetaData metaData) throws SQLException {
        // Rows are grouped by FK_NAME in first-seen order. Each TreeMap orders the pairs of local
        // and referenced columns by KEY_SEQ, so in a composite key the two column lists stay
        // aligned.
        Map<String, TreeMap<Integer, String[]>> keys = new LinkedHashMap<>();
        Map<String, String> refTables = new HashMap<>();
        Map<String, String> deleteRules = new HashMap<>();
        try (ResultSet rs = metaData.getImportedKeys(null, schema.getName(), name)) {
            while (rs.next()) {
                String fkName = rs.getString("FK_NAME");
                keys.computeIfAbsent(fkName, k -> new TreeMap<>())
                    .put(rs.getInt("KEY_SEQ"), new String[] {rs.getString("FKCOLUMN_NAME"), rs.getString("PKCOLUMN_NAME")});
                refTables.put(fkName, rs.getString("PKTABLE_NAME"));
                // Delete rules other than these three, such as no action or restrict, map to null.
                deleteRules.put(fkName, switch (rs.getInt("DELETE_RULE")) {
                    case DatabaseMetaData.importedKeyCascade -> "cascade";
                    case DatabaseMetaData.importedKeySetNull -> "set null";
                    case DatabaseMetaData.importedKeySetDefault -> "set default";
                    default -> null;
                });
            }
        }
        for (Map.Entry<String, TreeMap<Integer, String[]>> e : keys.entrySet()) {
            List<String> cols = new ArrayList<>();
            List<String> refCols = new ArrayList<>();
            for (String[] pair : e.getValue().values()) {
                cols.add(pair[0]);
                refCols.add(pair[1]);
            }
            fkConstraints.put(e.getKey(), new ForeignKey(e.getKey(), cols, refTables.get(e.getKey()), refCols, deleteRules.get(e.getKey())));
        }
    }

    /**
     * Reads the unique constraints from the catalog, since JDBC metadata does not tell them from
     * unique indexes. Returns the names of the indexes that back constraints.
     */
    private Set<String> readUniqueConstraints(Connection connection) throws SQLException {
        Set<String> backingIndexes = new HashSet<>();
        // The primary key's own index has the key's name here, so adding it makes readIndexes()
        // skip that index.
        if (primaryKey != null)
            backingIndexes.add(primaryKey.getName());
        String query = switch (DatabaseType.get()) {
            // unnest with ordinality gives each constrained column its position in conkey; the
            // order by keeps each constraint's columns together and in key order.
            case POSTGRES -> "select con.conname, a.attname, k.ord, ic.relname from pg_constraint con " +
                    "join pg_class c on c.oid = con.conrelid join pg_namespace n on n.oid = c.relnamespace " +
                    "join unnest(con.conkey) with ordinality as k(attnum, ord) on true " +
                    "join pg_attribute a on a.attrelid = c.oid and a.attnum = k.attnum " +
                    "left join pg_class ic on ic.oid = con.conindid " +
                    "where con.contype = 'u' and n.nspname = ? and c.relname = ? order by con.conname, k.ord";
            // unique_index_id links each UQ constraint to its backing index, whose index_columns
            // give the column order.
            case SQLSERVER -> "select kc.name, col.name, ic.key_ordinal, i.name from sys.key_constraints kc " +
                    "join sys.tables t on t.object_id = kc.parent_object_id join sys.schemas s on s.schema_id = t.schema_id " +
                    "join sys.indexes i on i.object_id = t.object_id and i.index_id = kc.unique_index_id " +
                    "join sys.index_columns ic on ic.object_id = i.object_id and ic.index_id = i.index_id " +
                    "join sys.columns col on col.object_id = t.object_id and col.column_id = ic.column_id " +
                    "where kc.type = 'UQ' and s.name = ? and t.name = ? order by kc.name, ic.key_ordinal";
        };
        Map<String, List<String>> cols = new LinkedHashMap<>();
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, schema.getName());
            ps.setString(2, name);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Because the rows are sorted by constraint and then by position, appending
                    // builds each column list in key order.
                    cols.computeIfAbsent(rs.getString(1), k -> new ArrayList<>()).add(rs.getString(2));
                    // Column 4 is the backing index name; the left join on PostgreSQL can leave it
                    // null, and then nothing is added.
                    if (rs.getString(4) != null)
                        backingIndexes.add(rs.getString(4));
                }
            }
        }
        for (Map.Entry<String, List<String>> e : cols.entrySet()) {
            uniqueConstraints.put(e.getKey(), new Unique(e.getKey(), e.getValue()));
            // The constraint name is added as well, so an index that carries the constraint's own
            // name is also skipped.
            backingIndexes.add(e.getKey());
        }
        return backingIndexes;
    }

    private void readIndexes(DatabaseMetaData metaData, Connection connection, Set<String> constraintIndexes) throws SQLException {
        Map<String, TreeMap<Integer, String>> cols = new LinkedHashMap<>();
        Map<String, Boolean> unique = new HashMap<>();
        try (ResultSet rs = metaData.getIndexInfo(null, schema.getName(), name, false, false)) {
            while (rs.next()) {
                String indexName = rs.getString("INDEX_NAME");
                // Skips rows without an index name, table statistics rows, and the indexes that
                // back the primary key or a unique constraint.
                if (indexName == null || rs.getShort("TYPE") == DatabaseMetaData.tableIndexStatistic || constraintIndexes.contains(indexName))
                    continue;
                // ORDINAL_POSITION is read as a short and widened to int for the TreeMap key,
                // which orders the columns within the index.
                cols.computeIfAbsent(indexName, k -> new TreeMap<>()).put((int) rs.getShort("ORDINAL_POSITION"), rs.getString("COLUMN_NAME"));
                unique.put(indexName, !rs.getBoolean("NON_UNIQUE"));
            }
        }
        // getIndexInfo does not report index predicates, so partial or filtered indexes get their
        // where clause from the catalog here; an index missing from this map gets null.
        Map<String, String> whereClauses = readIndexWhereClauses(connection);
        for (Map.Entry<String, TreeMap<Integer, String>> e : cols.entrySet()) {
            String where = whereClauses.get(e.getKey());
            indexes.put(e.getKey(), new Index(e.getKey(), unique.get(e.getKey()), new ArrayList<>(e.getValue().values()), normalizeWhere(where)));
        }
    }

    /**
     * The canonical form of a where clause read from the catalog; text the normalizer cannot read
     * (such as PostgreSQL casts) is kept as it is.
     */
    private static String normalizeWhere(String where) {
        // A null clause means the index has no filter and stays null on the Index.
        if (where == null)
            return null;
        try {
            return WhereClauseNormalizer.normalizeWhereClause(where);
        } catch (SQLException e) {
            // When the normalizer throws, the trimmed catalog text is kept instead of failing the
            // whole read.
            return where.trim();
        }
    }

    private Map<String, String> readIndexWhereClauses(Connection connection) throws SQLException {
        String query = switch (DatabaseType.get()) {
            // pg_get_expr turns the stored predicate back into SQL text; only indexes with a
            // predicate are returned.
            case POSTGRES -> "select ic.relname, pg_get_expr(i.indpred, i.indrelid) from pg_index i " +
                    "join pg_class ic on ic.oid = i.indexrelid join pg_class c on c.oid = i.indrelid " +
                    "join pg_namespace n on n.oid = c.relnamespace where i.indpred is not null and n.nspname = ? and c.relname = ?";
            case SQLSERVER -> "select i.name, i.filter_definition from sys.indexes i join sys.tables t on t.object_id = i.object_id " +
                    "join sys.schemas s on s.schema_id = t.schema_id where i.has_filter = 1 and s.name = ? and t.name = ?";
        };
        // Keyed by index name, which is how readIndexes() looks the clauses up.
        Map<String, String> clauses = new HashMap<>();
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, schema.getName());
            ps.setString(2, name);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    clauses.put(rs.getString(1), rs.getString(2));
            }
        }
        return clauses;
    }

    public String getName() {
        return name;
    }

    public Schema getSchema() {
        return schema;
    }

    public Map<String, Column> getColumns() {
        return columns;
    }

    /** The column with the name, or null. */
    public Column findColumn(String columnName) {
        return columns.get(columnName);
    }

    public PrimaryKey getPrimaryKey() {
        return primaryKey;
    }

    public Map<String, Unique> getUniqueConstraints() {
        return uniqueConstraints;
    }

    public Map<String, ForeignKey> getFkConstraints() {
        return fkConstraints;
    }

    public Map<String, Index> getIndexes() {
        return indexes;
    }

    public void addDdlColumn(Column column) {
        // A repeated column name throws an Error, not an exception, and the first definition stays
        // in place.
        if (columns.containsKey(column.name))
            throw new Error("Duplicate definition of column " + name + "." + column.name);
        columns.put(column.name, column);
    }

    public void setDdlPrimaryKey(PrimaryKey primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void addDdlUnique(Unique unique) {
        // Unlike columns, a unique constraint, foreign key or index with an existing name silently
        // replaces the earlier one.
        uniqueConstraints.put(unique.name, unique);
    }

    public void addDdlForeignKey(ForeignKey foreignKey) {
        fkConstraints.put(foreignKey.name, foreignKey);
    }

    public void addDdlIndex(Index index) {
        indexes.put(index.name, index);
    }

    /** The "create table" statement with the columns and primary key. */
    String createTableSql() {
        List<String> parts = new ArrayList<>();
        for (Column c : columns.values())
            parts.add(c.definitionSql());
        if (primaryKey != null)
            parts.add(primaryKey.inlineSql());
        // Concatenating this uses toString(), which gives the table name as a SQL identifier.
        return "create table " + this + " (" + String.join(", ", parts) + ")";
    }

    /**
     * Queues the creation of the table. Unique and foreign key constraints go to
     * deferredConstraintSql, since they may name tables not yet made; indexes go there too when
     * deferIndexes is set.
     */
    void create(Sql sql, Sql deferredConstraintSql, boolean deferIndexes) {
        // The table is queued at once; deferredConstraintSql is meant to run after every table's
        // create statement.
        sql.addExecute(createTableSql());
        for (Unique u : uniqueConstraints.values())
            deferredConstraintSql.addExecute(u.createSql(this));
        for (Index i : indexes.values())
            (deferIndexes ? deferredConstraintSql : sql).addExecute(i.createSql(this));
        for (ForeignKey fk : fkConstraints.values())
            deferredConstraintSql.addExecute(fk.createSql(this));
    }

    void drop(Sql sql) {
        sql.addExecute("drop table " + this);
    }

    @Override
    public String toString() {
        // Used wherever the table is concatenated into SQL, here and in Unique.createSql().
        return StringUtil.sqlIdentifier(name);
    }
}
