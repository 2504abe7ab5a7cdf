package com.albenex.pss.manager.schema;

import com.albenex.pss.manager.hibernate.DaoSqlDialect;

import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of the upgrade steps. By default an upgrader declares no changes, keeps every column name,
 * gives new columns no value and alters no types; subclasses override what their step needs and use
 * the namesOf... helpers to build their lists. {@link #D} builds SQL for the current database type,
 * and {@link #oldSchema} and {@link #newSchema} are the schemas being compared.
 */
public abstract class AbstractUpgrader implements Upgrader {
    private static final String[] NONE = new String[0];

    /** Builds SQL fragments for the current database type. */
    protected static final DaoSqlDialect D = new DaoSqlDialect();

    protected Schema oldSchema;
    protected Schema newSchema;

    private String targetFingerprint;
    private DatabaseSnapshotUpgrader nextSnapshot;

    protected AbstractUpgrader() {
    }

    protected AbstractUpgrader(String targetFingerprint) {
        this.targetFingerprint = targetFingerprint;
    }

    @Override
    public String getTargetFingerprint() {
        return targetFingerprint;
    }

    /** Set by the upgrade path that places this upgrader. */
    public void setTargetFingerprint(String targetFingerprint) {
        this.targetFingerprint = targetFingerprint;
    }

    @Override
    public DatabaseSnapshotUpgrader getNextSnapshot() {
        return nextSnapshot;
    }

    /** Set by the upgrade path that places this upgrader. */
    public void setNextSnapshot(DatabaseSnapshotUpgrader nextSnapshot) {
        this.nextSnapshot = nextSnapshot;
    }

    @Override
    public void setSchema(Schema oldSchema, Schema newSchema) {
        this.oldSchema = oldSchema;
        this.newSchema = newSchema;
    }

    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
    }

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects();
    }

    @Override
    public String[] getNamesOfRemovedObjects() {
        return namesOfRemovedObjects();
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables();
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables();
    }

    @Override
    public String[] getNamesOfReindexedTables() {
        return namesOfReindexedTables();
    }

    @Override
    public String[] getNamesOfRepopulatedTables() {
        return namesOfRepopulatedTables();
    }

    /** Keeps the name, so a column the new table lacks is refused unless a subclass returns null. */
    @Override
    public String getRenamedColumnName(Table table, Column column) {
        return column.getName();
    }

    @Override
    public String getNewColumnDefault(Table table, Column column) {
        return null;
    }

    @Override
    public AlteredColumnType getAlteredColumnType(Table table, Column column) {
        return null;
    }

    /** The tables a subclass restructures implicitly, such as those given new column defaults. */
    protected Set<String> implicitlyRestructuredTables() {
        return Set.of();
    }

    private static String[] names(Set<String> base, String... names) {
        if (base.isEmpty())
            return names == null ? NONE : names;
        Set<String> all = new LinkedHashSet<>(base);
        if (names != null)
            all.addAll(Set.of(names));
        return all.toArray(NONE);
    }

    /** Whether the schema before the upgrade has the table with the column. */
    protected boolean doesOldColumnExist(String tableName, String columnName) {
        Table table = oldSchema == null ? null : oldSchema.getTables().get(tableName);
        return table != null && table.findColumn(columnName) != null;
    }

    protected String[] namesOfAddedObjects(String... names) {
        return names(Set.of(), names);
    }

    protected String[] namesOfRemovedObjects(String... names) {
        return names(Set.of(), names);
    }

    protected String[] namesOfRestructuredTables(String... names) {
        return names(implicitlyRestructuredTables(), names);
    }

    protected String[] namesOfReconstrainedTables(String... names) {
        return names(Set.of(), names);
    }

    protected String[] namesOfReindexedTables(String... names) {
        return names(Set.of(), names);
    }

    protected String[] namesOfRepopulatedTables(String... names) {
        return names(Set.of(), names);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
