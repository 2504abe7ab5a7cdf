package com.albenex.pss.manager.schema;

import java.sql.SQLException;

/**
 * One step of a schema upgrade. A {@link SchemaDiff} between an old and a new schema asks the
 * upgrader which objects it adds, removes, restructures, reconstrains, reindexes or repopulates, how
 * old columns are renamed (null drops the column), the default for each new column and the new type
 * of each altered column. The diff refuses any change the upgrader has not declared. The pre- and
 * post-upgrade operations queue SQL that runs before and after the structural changes.
 */
public interface Upgrader {

    /** The fingerprint of the schema the chain starting with this upgrader finally reaches. */
    String getTargetFingerprint();

    /** The next snapshot on the upgrade path, or null when this upgrader leads to the target. */
    DatabaseSnapshotUpgrader getNextSnapshot();

    /** Gives the upgrader the old and new schemas before the diff asks it anything. */
    void setSchema(Schema oldSchema, Schema newSchema);

    void doPreUpgradeOperations(Sql sql) throws SQLException;

    void doPostUpgradeOperations(Sql sql) throws SQLException;

    /** Tables, sequences and views that the new schema adds. */
    String[] getNamesOfAddedObjects();

    /** Tables, sequences and views that the new schema drops. */
    String[] getNamesOfRemovedObjects();

    /** Tables whose columns are added, dropped, renamed or retyped. */
    String[] getNamesOfRestructuredTables();

    /** Tables whose primary key, unique or foreign key constraints or column nullability change. */
    String[] getNamesOfReconstrainedTables();

    /** Tables whose indexes change. */
    String[] getNamesOfReindexedTables();

    /**
     * Tables that the upgrade empties and fills again; their constraints and indexes are added
     * after the post-upgrade operations.
     */
    String[] getNamesOfRepopulatedTables();

    /** The new name of a column of a restructured table, or null to drop it. */
    String getRenamedColumnName(Table table, Column column);

    /** SQL for the value of a new column in existing rows, or null. */
    String getNewColumnDefault(Table table, Column column);

    /** The new type of a column whose type changes, or null if the upgrader does not change it. */
    AlteredColumnType getAlteredColumnType(Table table, Column column);
}
