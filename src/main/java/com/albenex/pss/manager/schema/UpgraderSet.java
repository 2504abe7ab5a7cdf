package com.albenex.pss.manager.schema;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * The upgraders of an upgrade path, keyed by the fingerprint of the schema each one starts from,
 * with the fingerprint of the final schema they all lead to.
 */
public class UpgraderSet {
    private final String finalFingerprint;
    private final Map<String, Upgrader> upgraders = new HashMap<>();

    public UpgraderSet(String finalFingerprint) {
        this.finalFingerprint = finalFingerprint;
    }

    /** Registers the upgrader that starts from the schema with the given fingerprint. */
    public void add(String fromFingerprint, Upgrader upgrader) {
        if (upgraders.put(fromFingerprint, upgrader) != null)
            throw new IllegalArgumentException("Two upgraders start from schema " + fromFingerprint);
    }

    public String getFinalFingerprint() {
        return finalFingerprint;
    }

    /** The upgrader starting from the fingerprint, or null if none does. */
    public Upgrader getUpgraderForFingerprint(String fingerprint) {
        return fingerprint == null ? null : upgraders.get(fingerprint);
    }

    /**
     * Joins composable upgraders into one upgrader for a single step: the lists are merged, the
     * pre- and post-upgrade operations run in the order given, and each column question goes to the
     * upgraders in turn until one of them answers other than by default.
     */
    public static Upgrader compose(String targetFingerprint, ComposableUpgrader... parts) {
        return new Composite(targetFingerprint, Arrays.asList(parts));
    }

    private static class Composite extends AbstractUpgrader implements ComposableUpgrader {
        private final List<ComposableUpgrader> parts;

        Composite(String targetFingerprint, List<ComposableUpgrader> parts) {
            super(targetFingerprint);
            this.parts = new ArrayList<>(parts);
        }

        @Override
        public void setSchema(Schema oldSchema, Schema newSchema) {
            super.setSchema(oldSchema, newSchema);
            for (Upgrader u : parts)
                u.setSchema(oldSchema, newSchema);
        }

        @Override
        public void doPreUpgradeOperations(Sql sql) throws SQLException {
            for (Upgrader u : parts)
                u.doPreUpgradeOperations(sql);
        }

        @Override
        public void doPostUpgradeOperations(Sql sql) throws SQLException {
            for (Upgrader u : parts)
                u.doPostUpgradeOperations(sql);
        }

        private String[] merge(Function<Upgrader, String[]> f) {
            Set<String> all = new LinkedHashSet<>();
            for (Upgrader u : parts)
                all.addAll(Arrays.asList(f.apply(u)));
            return all.toArray(new String[0]);
        }

        @Override
        public String[] getNamesOfAddedObjects() {
            return merge(Upgrader::getNamesOfAddedObjects);
        }

        @Override
        public String[] getNamesOfRemovedObjects() {
            return merge(Upgrader::getNamesOfRemovedObjects);
        }

        @Override
        public String[] getNamesOfRestructuredTables() {
            return merge(Upgrader::getNamesOfRestructuredTables);
        }

        @Override
        public String[] getNamesOfReconstrainedTables() {
            return merge(Upgrader::getNamesOfReconstrainedTables);
        }

        @Override
        public String[] getNamesOfReindexedTables() {
            return merge(Upgrader::getNamesOfReindexedTables);
        }

        @Override
        public String[] getNamesOfRepopulatedTables() {
            return merge(Upgrader::getNamesOfRepopulatedTables);
        }

        @Override
        public String getRenamedColumnName(Table table, Column column) {
            for (Upgrader u : parts) {
                String name = u.getRenamedColumnName(table, column);
                if (name == null || !name.equals(column.getName()))
                    return name;
            }
            return column.getName();
        }

        @Override
        public String getNewColumnDefault(Table table, Column column) {
            for (Upgrader u : parts) {
                String value = u.getNewColumnDefault(table, column);
                if (value != null)
                    return value;
            }
            return null;
        }

        @Override
        public AlteredColumnType getAlteredColumnType(Table table, Column column) {
            for (Upgrader u : parts) {
                AlteredColumnType type = u.getAlteredColumnType(table, column);
                if (type != null)
                    return type;
            }
            return null;
        }
    }
}
