package com.albenex.pss.manager.schema;

import java.util.List;

/**
 * A fixed point on the upgrade path: the DDL that creates the schema at that point, its
 * fingerprint, and the upgrader that continues from it (null where the path continues straight to
 * the target schema).
 */
public class DatabaseSnapshotUpgrader {
    private final String snapshotFingerprint;
    private final List<String> databaseCreationDdl;
    private final Upgrader nextUpgrader;

    public DatabaseSnapshotUpgrader(String snapshotFingerprint, List<String> databaseCreationDdl, Upgrader nextUpgrader) {
        this.snapshotFingerprint = snapshotFingerprint;
        this.databaseCreationDdl = databaseCreationDdl;
        this.nextUpgrader = nextUpgrader;
    }

    public String getSnapshotFingerprint() {
        return snapshotFingerprint;
    }

    public List<String> getDatabaseCreationDdl() {
        return databaseCreationDdl;
    }

    public Upgrader getNextUpgrader() {
        return nextUpgrader;
    }
}
