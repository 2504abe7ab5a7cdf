/*
 * Builds every difference once, in the constructor, and keeps it in lists that the other methods
 * only read. The constructor hands both schemas to the upgrader, turns the upgrader's name arrays
 * into sets, and compute() fills the added and removed tables, sequences, views and grants, with
 * one TableDiff for each table name found in both schemas. getProblems and check test those lists
 * against the upgrader's sets. generateDdl and apply queue the changes through
 * queueStructuralChanges; apply runs them between the upgrader's pre-upgrade and post-upgrade
 * operations, and last the constraints and indexes of repopulated tables.
 */
package com.albenex.pss.manager.schema;

import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.hibernate.SchemaUpgradeFailed;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The differences between an old and a new {@link Schema}, as an {@link Upgrader} interprets them:
 * added and removed tables, sequences and views, and for each table present in both the renamed,
 * dropped, added and retyped columns, changed nullability, and changed keys, constraints and
 * indexes. {@link #check()} refuses any difference the upgrader has not declared; {@link #apply}
 * runs the upgrader's pre-upgrade operations, the structural changes and its post-upgrade
 * operations on a connection.
 */
public class SchemaDiff {
    /**
     * Used by print when it is given no log, by check, and by every Sql that this class creates.
     */
    private static final Log LOG = Log.makeLog();

    private final Schema oldSchema;
    private final Schema newSchema;
    private final Upgrader upgrader;

    /**
     * Each list follows the iteration order of the schema maps it was built from, and
     * queueStructuralChanges, getProblems and print keep that order.
     */
    private final List<Table> addedTables = new ArrayList<>();
    private final List<Table> removedTables = new ArrayList<>();
    private final List<Sequence> addedSequences = new ArrayList<>();
    private final List<Sequence> removedSequences = new ArrayList<>();
    private final List<View> addedViews = new ArrayList<>();
    private final List<View> removedViews = new ArrayList<>();
    /**
     * Grants show up in isEmpty, print and the queued DDL; getProblems has no check for them.
     */
    private final List<SchemaGrant> addedGrants = new ArrayList<>();
    private final List<SchemaGrant> removedGrants = new ArrayList<>();
    private final List<TableDiff> tableDiffs = new ArrayList<>();

    /**
     * These sets hold one name per entry; names that repeat in the upgrader's arrays collapse. A
     * table name in restructured also accepts constraint and index changes, and a name in
     * reconstrained also accepts index changes.
     */
    private final Set<String> added;
    private final Set<String> removed;
    private final Set<String> restructured;
    private final Set<String> reconstrained;
    private final Set<String> reindexed;
    /**
     * New constraints and indexes of these tables go to the late Sql batch, which apply runs after
     * the post-upgrade operations.
     */
    private final Set<String> repopulated;

    /** A column kept from the old table, possibly renamed and retyped. */
    private record KeptColumn(Column oldColumn, Column newColumn, AlteredColumnType alteredType) {
    }

    /** A new column and the value it takes in existing rows. */
    private record AddedColumn(Column column, String value) {
    }

    /** The differences of one table present in both schemas. */
    private static class TableDiff {
        final Table oldTable;
        final Table newTable;
        /**
         * renamed and nullabilityChanged share the same KeptColumn, whose alteredType is null.
         * retyped holds a separate record that carries the upgrader's AlteredColumnType.
         */
        final List<KeptColumn> renamed = new ArrayList<>();
        final List<Column> dropped = new ArrayList<>();
        final List<AddedColumn> addedColumns = new ArrayList<>();
        final List<KeptColumn> retyped = new ArrayList<>();
        final List<KeptColumn> nullabilityChanged = new ArrayList<>();
        /**
         * These are finished problem messages, which getProblems copies as they are. Any entry
         * here also makes columnsChanged true.
         */
        final List<String> unexpectedColumns = new ArrayList<>();
        /**
         * True when Objects.equals finds the old and new keys different, which PrimaryKey.equals
         * judges by columns. On databases other than PostgreSQL, it is also true when a retyped
         * column belongs to the old key.
         */
        boolean primaryKeyChanged;
        final List<Unique> droppedUniques = new ArrayList<>();
        final List<Unique> addedUniques = new ArrayList<>();
        final List<ForeignKey> droppedFks = new ArrayList<>();
        final List<ForeignKey> addedFks = new ArrayList<>();
        final List<Index> droppedIndexes = new ArrayList<>();
        final List<Index> addedIndexes = new ArrayList<>();

        TableDiff(Table oldTable, Table newTable) {
            this.oldTable = oldTable;
            this.newTable = newTable;
        }

        /**
         * A nullability change does not count here but in constraintsChanged. An upgrader that
         * only flips NOT NULL therefore needs to reconstrain the table, not restructure it.
         */
        boolean columnsChanged() {
            return !renamed.isEmpty() || !dropped.isEmpty() || !addedColumns.isEmpty() || !retyped.isEmpty() || !unexpectedColumns.isEmpty();
        }

        boolean constraintsChanged() {
            return primaryKeyChanged || !droppedUniques.isEmpty() || !addedUniques.isEmpty() || !droppedFks.isEmpty()
                    || !addedFks.isEmpty() || !nullabilityChanged.isEmpty();
        }

        boolean indexesChanged() {
            return !droppedIndexes.isEmpty() || !addedIndexes.isEmpty();
        }

        boolean isEmpty() {
            return !columnsChanged() && !constraintsChanged() && !indexesChanged();
        }
    }

    /**
     * setSchema runs before any of the name queries and before compute(), which asks the upgrader
     * again for renamed columns, altered types and fill values.
     */
    public SchemaDiff(Schema oldSchema, Schema newSchema, Upgrader upgrader) {
        this.oldSchema = oldSchema;
        this.newSchema = newSchema;
        this.upgrader = upgrader;
        upgrader.setSchema(oldSchema, newSchema);
        added = set(upgrader.getNamesOfAddedObjects());
        removed = set(upgrader.getNamesOfRemovedObjects());
        restructured = set(upgrader.getNamesOfRestructuredTables());
        reconstrained = set(upgrader.getNamesOfReconstrainedTables());
        reindexed = set(upgrader.getNamesOfReindexedTables());
        repopulated = set(upgrader.getNamesOfRepopulatedTables());
        compute();
    }

    /**
     * A null array from the upgrader becomes an empty immutable set, so later contains calls need
     * no null check.
     */
    private static Set<String> set(String[] names) {
        return names == null ? Set.of() : new HashSet<>(Arrays.asList(names));
    }

    /**
     * Tables, sequences and views are matched by name. A sequence found under the same name counts
     * as changed when equals fails on start or increment. A view counts as changed only by name,
     * so one with the same name in both schemas appears in neither list. A TableDiff is kept for
     * every table present in both schemas, even when nothing differs; its isEmpty filters those
     * later.
     */
    private void compute() {
        for (Table t : newSchema.tables.values()) {
            Table old = oldSchema.tables.get(t.name);
            if (old == null)
                addedTables.add(t);
            else
                tableDiffs.add(diffTable(old, t));
        }
        for (Table t : oldSchema.tables.values()) {
            if (!newSchema.tables.containsKey(t.name))
                removedTables.add(t);
        }
        for (Sequence s : newSchema.sequences.values()) {
            Sequence old = oldSchema.sequences.get(s.name);
            if (old == null) {
                addedSequences.add(s);
            } else if (!old.equals(s)) {
                // A changed sequence is made again; the upgrader must list it as removed and added.
                removedSequences.add(old);
                addedSequences.add(s);
            }
        }
        for (Sequence s : oldSchema.sequences.values()) {
            if (!newSchema.sequences.containsKey(s.name))
                removedSequences.add(s);
        }
        for (View v : newSchema.views.values()) {
            if (!oldSchema.views.containsKey(v.name))
                addedViews.add(v);
        }
        for (View v : oldSchema.views.values()) {
            if (!newSchema.views.containsKey(v.name))
                removedViews.add(v);
        }
        // The new schema's grants go through SchemaGrant.reparent with the old schema before
        // comparing. The result is tested against the old set in both directions, so a grant
        // present on both sides is neither added nor removed.
        Set<SchemaGrant> newGrants = SchemaGrant.reparent(newSchema.grants, oldSchema);
        for (SchemaGrant g : newGrants) {
            if (!oldSchema.grants.contains(g))
                addedGrants.add(g);
        }
        for (SchemaGrant g : oldSchema.grants) {
            if (!newGrants.contains(g))
                removedGrants.add(g);
        }
    }

    /**
     * Each old column is mapped to a new name. Restructured tables ask the upgrader (null means
     * drop); other tables keep the same name, so a column missing from the new table becomes an
     * unexpected-column message. For example, old "qty" mapped to "quantity" with type int in the
     * old schema and bigint in the new one lands in renamed, and lands in retyped if the upgrader
     * supplies an AlteredColumnType; otherwise a message "T.quantity changes type from int to
     * bigint" is recorded.
     */
    private TableDiff diffTable(Table oldTable, Table newTable) {
        TableDiff d = new TableDiff(oldTable, newTable);
        // New columns that no old column reaches become added columns.
        Set<String> mappedNewColumns = new HashSet<>();
        boolean restructuring = restructured.contains(newTable.name);
        for (Column oldColumn : oldTable.columns.values()) {
            // Column names are only asked of the upgrader for restructured tables.
            String newName = restructuring ? upgrader.getRenamedColumnName(oldTable, oldColumn) : oldColumn.name;
            if (newName == null) {
                d.dropped.add(oldColumn);
                continue;
            }
            Column newColumn = newTable.columns.get(newName);
            if (newColumn == null) {
                d.unexpectedColumns.add(oldTable.name + "." + oldColumn.name + " is not in the new schema");
                continue;
            }
            mappedNewColumns.add(newName);
            KeptColumn kept = new KeptColumn(oldColumn, newColumn, null);
            if (!newName.equals(oldColumn.name))
                d.renamed.add(kept);
            // Type names are compared as exact strings.
            if (!oldColumn.typeName.equals(newColumn.typeName)) {
                AlteredColumnType type = upgrader.getAlteredColumnType(newTable, newColumn);
                if (type == null)
                    d.unexpectedColumns.add(newTable.name + "." + newName + " changes type from " + oldColumn.typeName + " to " + newColumn.typeName);
                else
                    d.retyped.add(new KeptColumn(oldColumn, newColumn, type));
            }
            if (oldColumn.nullable != newColumn.nullable)
                d.nullabilityChanged.add(kept);
        }
        // The upgrader is asked for a fill value for every added column, even on tables it does
        // not restructure. A null value means the column is added without filling existing rows.
        for (Column newColumn : newTable.columns.values()) {
            if (!mappedNewColumns.contains(newColumn.name))
                d.addedColumns.add(new AddedColumn(newColumn, upgrader.getNewColumnDefault(newTable, newColumn)));
        }

        // Both keys null counts as unchanged; one null counts as changed.
        d.primaryKeyChanged = !Objects.equals(oldTable.primaryKey, newTable.primaryKey);
        diffMap(oldTable.uniqueConstraints, newTable.uniqueConstraints, d.droppedUniques, d.addedUniques);
        diffMap(oldTable.fkConstraints, newTable.fkConstraints, d.droppedFks, d.addedFks);
        diffMap(oldTable.indexes, newTable.indexes, d.droppedIndexes, d.addedIndexes);
        // Constraints on a column that is dropped or retyped must be made again.
        Set<String> changedColumns = new HashSet<>();
        for (Column c : d.dropped)
            changedColumns.add(c.name);
        for (KeptColumn k : d.retyped)
            changedColumns.add(k.oldColumn.name);
        // Renamed columns count by their old name, like dropped and retyped ones, because
        // keepOnChangedColumns reads the columns of the old-schema object.
        for (KeptColumn k : d.renamed)
            changedColumns.add(k.oldColumn.name);
        // Suppose index "ix_a" on column "a" is equal in both schemas but "a" is retyped.
        // keepOnChangedColumns puts it in both droppedIndexes and addedIndexes, so it is dropped
        // before the column change and created after it.
        if (!changedColumns.isEmpty()) {
            keepOnChangedColumns(oldTable.indexes, newTable.indexes, changedColumns, d.droppedIndexes, d.addedIndexes, Index::getColumns);
            keepOnChangedColumns(oldTable.uniqueConstraints, newTable.uniqueConstraints, changedColumns, d.droppedUniques, d.addedUniques, Unique::getColumns);
            keepOnChangedColumns(oldTable.fkConstraints, newTable.fkConstraints, changedColumns, d.droppedFks, d.addedFks, ForeignKey::getColumns);
        }
        // SQL Server refuses to retype a column of the primary key, so the key is made again.
        if (DatabaseType.get() != DatabaseType.POSTGRES && oldTable.primaryKey != null)
            for (KeptColumn k : d.retyped)
                d.primaryKeyChanged |= oldTable.primaryKey.getColumns().contains(k.oldColumn.name);
        return d;
    }

    /**
     * Entries are matched by map key. A key present on both sides with unequal values goes into
     * both lists, so a changed constraint or index is dropped and then created again. A key on one
     * side only goes into just one list.
     */
    private static <T> void diffMap(Map<String, T> oldMap, Map<String, T> newMap, List<T> dropped, List<T> addedList) {
        for (Map.Entry<String, T> e : oldMap.entrySet()) {
            T n = newMap.get(e.getKey());
            if (n == null || !n.equals(e.getValue()))
                dropped.add(e.getValue());
        }
        for (Map.Entry<String, T> e : newMap.entrySet()) {
            T o = oldMap.get(e.getKey());
            if (o == null || !o.equals(e.getValue()))
                addedList.add(e.getValue());
        }
    }

    /**
     * This only looks at entries equal in both maps and not yet dropped, because diffMap already
     * queued the others. The break after the first changed column adds each entry at most once.
     * addedList receives the new-schema object.
     */
    private static <T> void keepOnChangedColumns(Map<String, T> oldMap, Map<String, T> newMap, Set<String> changedColumns,
                                                 List<T> dropped, List<T> addedList,
                                                 java.util.function.Function<T, List<String>> columnsOf) {
        for (Map.Entry<String, T> e : oldMap.entrySet()) {
            T n = newMap.get(e.getKey());
            if (n != null && n.equals(e.getValue()) && !dropped.contains(e.getValue())) {
                for (String c : columnsOf.apply(e.getValue())) {
                    if (changedColumns.contains(c)) {
                        dropped.add(e.getValue());
                        addedList.add(n);
                        break;
                    }
                }
            }
        }
    }

    /** The problems that make this diff unsafe to apply with its upgrader; empty if none. */
    public List<String> getProblems() {
        // Tables, sequences and views all check against the same added and removed sets. A
        // sequence recreated by compute() therefore needs its name in both sets. A TableDiff with
        // no changes yields no problem.
        List<String> problems = new ArrayList<>();
        for (Table t : addedTables)
            if (!added.contains(t.name))
                problems.add("Table " + t.name + " is added but the upgrader does not add it");
        for (Table t : removedTables)
            if (!removed.contains(t.name))
                problems.add("Table " + t.name + " is removed but the upgrader does not remove it");
        for (Sequence s : addedSequences)
            if (!added.contains(s.name))
                problems.add("Sequence " + s.name + " is added but the upgrader does not add it");
        for (Sequence s : removedSequences)
            if (!removed.contains(s.name))
                problems.add("Sequence " + s.name + " is removed but the upgrader does not remove it");
        for (View v : addedViews)
            if (!added.contains(v.name))
                problems.add("View " + v.name + " is added but the upgrader does not add it");
        for (View v : removedViews)
            if (!removed.contains(v.name))
                problems.add("View " + v.name + " is removed but the upgrader does not remove it");
        // For example, a table whose only change is a new index passes if its name is in
        // reindexed, reconstrained or restructured. A table with a dropped column passes only if
        // it is in restructured.
        for (TableDiff d : tableDiffs) {
            String n = d.newTable.name;
            if (d.columnsChanged() && !restructured.contains(n))
                problems.add("Table " + n + " has changed columns but the upgrader does not restructure it");
            problems.addAll(d.unexpectedColumns);
            if (d.constraintsChanged() && !reconstrained.contains(n) && !restructured.contains(n))
                problems.add("Table " + n + " has changed constraints but the upgrader does not reconstrain it");
            if (d.indexesChanged() && !reindexed.contains(n) && !restructured.contains(n) && !reconstrained.contains(n))
                problems.add("Table " + n + " has changed indexes but the upgrader does not reindex it");
        }
        return problems;
    }

    /** Throws if the upgrader does not account for every difference. */
    public void check() throws SchemaUpgradeFailed {
        // Every problem is logged, but the exception message carries only the first.
        List<String> problems = getProblems();
        if (!problems.isEmpty()) {
            for (String p : problems)
                LOG.error("Schema upgrade problem (%s): %s", upgrader, p);
            throw new SchemaUpgradeFailed("The database upgrade " + upgrader + " does not match the schema: " + problems.get(0), null, null);
        }
    }

    /** True if the two schemas are the same. */
    public boolean isEmpty() {
        // Unlike getProblems, grants count here. TableDiffs without changes do not.
        if (!addedTables.isEmpty() || !removedTables.isEmpty() || !addedSequences.isEmpty() || !removedSequences.isEmpty()
                || !addedViews.isEmpty() || !removedViews.isEmpty() || !addedGrants.isEmpty() || !removedGrants.isEmpty())
            return false;
        for (TableDiff d : tableDiffs)
            if (!d.isEmpty())
                return false;
        return true;
    }

    /** Writes the differences to the log (this class's log when null). */
    public void print(Log log) {
        // Tables, sequences, views and grants come first, marked + or -. Each changed table
        // follows under a "*" line with its column, key, constraint and index changes indented.
        Log l = log == null ? LOG : log;
        for (Table t : addedTables)
            l.info("  + table %s", t.name);
        for (Table t : removedTables)
            l.info("  - table %s", t.name);
        for (Sequence s : addedSequences)
            l.info("  + %s", s);
        for (Sequence s : removedSequences)
            l.info("  - %s", s);
        for (View v : addedViews)
            l.info("  + %s", v);
        for (View v : removedViews)
            l.info("  - %s", v);
        for (SchemaGrant g : addedGrants)
            l.info("  + grant %s", g);
        for (SchemaGrant g : removedGrants)
            l.info("  - grant %s", g);
        for (TableDiff d : tableDiffs) {
            if (d.isEmpty())
                continue;
            l.info("  * table %s", d.newTable.name);
            for (KeptColumn k : d.renamed)
                l.info("      rename %s to %s", k.oldColumn.name, k.newColumn.name);
            for (Column c : d.dropped)
                l.info("      - %s", c);
            for (AddedColumn a : d.addedColumns)
                l.info("      + %s = %s", a.column, a.value);
            for (KeptColumn k : d.retyped)
                l.info("      %s: %s -> %s", k.newColumn.name, k.oldColumn.typeName, k.alteredType);
            for (KeptColumn k : d.nullabilityChanged)
                l.info("      %s: %s", k.newColumn.name, k.newColumn.nullable ? "null" : "not null");
            for (String s : d.unexpectedColumns)
                l.info("      ! %s", s);
            if (d.primaryKeyChanged)
                l.info("      %s -> %s", d.oldTable.primaryKey, d.newTable.primaryKey);
            for (Unique u : d.droppedUniques)
                l.info("      - %s", u);
            for (Unique u : d.addedUniques)
                l.info("      + %s", u);
            for (ForeignKey f : d.droppedFks)
                l.info("      - %s", f);
            for (ForeignKey f : d.addedFks)
                l.info("      + %s", f);
            for (Index i : d.droppedIndexes)
                l.info("      - %s", i);
            for (Index i : d.addedIndexes)
                l.info("      + %s", i);
        }
    }

    /**
     * Returns the DDL that makes the new schema from the old one without running anything; from an
     * empty schema this is the DDL that creates the whole new schema.
     */
    public List<String> generateDdl() throws SQLException {
        // The same Sql is both the regular and the late target, so statements for repopulated
        // tables stay in their normal place. The upgrader's pre-upgrade and post-upgrade
        // operations are not part of the result.
        Sql sql = new Sql(LOG);
        queueStructuralChanges(sql, sql);
        return new ArrayList<>(sql.getStatements());
    }

    /**
     * Applies the diff on the connection: the upgrader's pre-upgrade operations, the structural
     * changes, the post-upgrade operations, and last the constraints and indexes of repopulated
     * tables. The caller owns the transaction.
     */
    public void apply(Connection connection) throws SQLException {
        // The same Sql takes three batches, each run before the next is queued. late is run last,
        // so the new constraints and indexes of repopulated tables are created only after the
        // post-upgrade operations ran. An exception from any run stops the later batches.
        Sql sql = new Sql(connection, LOG);
        upgrader.doPreUpgradeOperations(sql);
        sql.run();

        Sql late = new Sql(connection, LOG);
        queueStructuralChanges(sql, late);
        sql.run();

        upgrader.doPostUpgradeOperations(sql);
        sql.run();
        late.run();
    }

    /**
     * When generateDdl passes the same object as sql and late, the choice makes no difference.
     */
    private Sql constraintTarget(String table, Sql sql, Sql late) {
        return repopulated.contains(table) ? late : sql;
    }

    /**
     * Drops come before creates. Column changes happen after the constraints and indexes on those
     * columns are gone and after added tables exist. New foreign keys are created in a second pass
     * after all primary keys, uniques and indexes. Views are dropped before any table change and
     * created after every table and constraint is in place, and grants come last.
     */
    private void queueStructuralChanges(Sql sql, Sql late) {
        // Constraints and indexes that go or change are dropped first, foreign keys before the
        // keys they refer to.
        for (TableDiff d : tableDiffs)
            for (ForeignKey fk : d.droppedFks)
                sql.addExecute(fk.dropSql(d.oldTable));
        // Every foreign key of a removed table is dropped before any table is dropped, so the
        // table drops further down work in any order.
        for (Table t : removedTables)
            for (ForeignKey fk : t.fkConstraints.values())
                sql.addExecute(fk.dropSql(t));
        for (TableDiff d : tableDiffs) {
            for (Index i : d.droppedIndexes)
                sql.addExecute(i.dropSql(d.oldTable));
            for (Unique u : d.droppedUniques)
                sql.addExecute(u.dropSql(d.oldTable));
            // The old key is dropped whenever it changed. A replacement is created further down
            // only when the new table has a key.
            if (d.primaryKeyChanged && d.oldTable.primaryKey != null)
                sql.addExecute(d.oldTable.primaryKey.dropSql(d.oldTable));
        }
        for (View v : removedViews)
            v.drop(sql);
        for (Sequence s : removedSequences)
            s.drop(sql);

        for (Sequence s : addedSequences)
            s.create(sql);
        // deferred holds the statements that Table.create puts aside. They are appended to sql
        // only after column changes and table drops, and never go to late, because added tables
        // have no TableDiff.
        Sql deferred = new Sql(LOG);
        for (Table t : addedTables)
            t.create(sql, deferred, true);

        // Renames are queued before retypes, and retypes use the new column name.
        for (TableDiff d : tableDiffs)
            queueColumnChanges(sql, d);

        for (Table t : removedTables)
            t.drop(sql);

        // The new constraints and indexes.
        for (String s : deferred.getStatements())
            sql.addExecute(s);
        for (TableDiff d : tableDiffs) {
            // Primary keys, uniques and indexes for every table come before any new foreign key,
            // so the keys that foreign keys refer to already exist.
            Sql target = constraintTarget(d.newTable.name, sql, late);
            if (d.primaryKeyChanged && d.newTable.primaryKey != null)
                target.addExecute(d.newTable.primaryKey.createSql(d.newTable));
            for (Unique u : d.addedUniques)
                target.addExecute(u.createSql(d.newTable));
            for (Index i : d.addedIndexes)
                target.addExecute(i.createSql(d.newTable));
        }
        for (TableDiff d : tableDiffs) {
            Sql target = constraintTarget(d.newTable.name, sql, late);
            for (ForeignKey fk : d.addedFks)
                target.addExecute(fk.createSql(d.newTable));
        }
        for (View v : addedViews)
            v.create(sql);
        for (SchemaGrant g : removedGrants)
            sql.addExecute(g.dropSql());
        for (SchemaGrant g : addedGrants)
            sql.addExecute(g.createSql());
    }

    /**
     * Changes are queued in the order drop, rename, retype, add, then nullability. Drops use old
     * names; each later step uses the new name, which exists by then.
     */
    private void queueColumnChanges(Sql sql, TableDiff d) {
        Table t = d.newTable;
        boolean postgres = DatabaseType.get() == DatabaseType.POSTGRES;
        for (Column c : d.dropped)
            sql.addExecute("alter table " + t + " drop column " + StringUtil.sqlIdentifier(c.name));
        for (KeptColumn k : d.renamed) {
            // SQL Server renames through sp_rename, with "table.column" and the new name passed as
            // string literals.
            if (postgres)
                sql.addExecute("alter table " + t + " rename column " + StringUtil.sqlIdentifier(k.oldColumn.name) + " to " + StringUtil.sqlIdentifier(k.newColumn.name));
            else
                sql.addExecute("exec sp_rename '" + t.name + "." + k.oldColumn.name + "', '" + k.newColumn.name + "', 'COLUMN'");
        }
        for (KeptColumn k : d.retyped) {
            AlteredColumnType type = k.alteredType;
            String col = StringUtil.sqlIdentifier(k.newColumn.name);
            if (postgres) {
                // The USING text, when present, is appended after a space exactly as the
                // AlteredColumnType returns it.
                sql.addExecute("alter table " + t + " alter column " + col + " type " + type.getTypeName() + (type.getUsing() == null ? "" : " " + type.getUsing()));
            } else {
                // The old nullability is restated so that the retype does not alter it; a
                // nullability change is applied afterwards by the last loop.
                sql.addExecute("alter table " + t + " alter column " + col + " " + type.getTypeName() + (k.oldColumn.nullable ? " null" : " not null"));
            }
        }
        for (AddedColumn a : d.addedColumns) {
            Column c = a.column;
            String col = StringUtil.sqlIdentifier(c.name);
            // Without a fill value, the column is added with its schema default and NOT NULL in
            // one statement.
            if (a.value == null) {
                sql.addExecute("alter table " + t + " add " + (postgres ? "column " : "") + col + " " + c.typeName
                        + (c.defaultValue == null ? "" : " default " + c.defaultValue) + (c.nullable ? "" : " not null"));
            } else if (postgres) {
                // The value fills existing rows; the column then keeps the default of the new schema.
                sql.addExecute("alter table " + t + " add column " + col + " " + c.typeName + " default " + a.value);
                sql.addExecute("alter table " + t + " alter column " + col + (c.defaultValue == null ? " drop default" : " set default " + c.defaultValue));
                if (!c.nullable)
                    sql.addExecute("alter table " + t + " alter column " + col + " set not null");
            } else {
                // For example, a new column "status int not null default 0" filled with 1 becomes:
                // add as nullable, set every row to 1, alter to not null, then add a default of 0.
                sql.addExecute("alter table " + t + " add " + col + " " + c.typeName + " null");
                sql.addExecute("update " + t + " set " + col + " = " + a.value);
                if (!c.nullable)
                    sql.addExecute("alter table " + t + " alter column " + col + " " + c.typeName + " not null");
                if (c.defaultValue != null)
                    sql.addExecute("alter table " + t + " add default " + c.defaultValue + " for " + col);
            }
        }
        // These statements run after the retypes, and on SQL Server they repeat the new type name
        // alongside NULL or NOT NULL.
        for (KeptColumn k : d.nullabilityChanged) {
            Column c = k.newColumn;
            String col = StringUtil.sqlIdentifier(c.name);
            if (postgres)
                sql.addExecute("alter table " + t + " alter column " + col + (c.nullable ? " drop not null" : " set not null"));
            else
                sql.addExecute("alter table " + t + " alter column " + col + " " + c.typeName + (c.nullable ? " null" : " not null"));
        }
    }

    @Override
    public String toString() {
        // This gives counts only; changedTables counts the TableDiffs that have a change.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("addedTables", addedTables.size());
        m.put("removedTables", removedTables.size());
        m.put("changedTables", tableDiffs.stream().filter(d -> !d.isEmpty()).count());
        return "SchemaDiff" + m;
    }
}
