package com.albenex.pss.manager.schema;

import com.albenex.pss.manager.hibernate.DaoSqlDialect;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The values that new columns take in existing rows, keyed by table and column. A value is SQL text
 * when given as a String, a boolean literal of the current database type when given as a Boolean,
 * and its decimal text when given as a number; null leaves the column null.
 */
public class DefaultValueSet {
    private static final DaoSqlDialect D = new DaoSqlDialect();

    /** The value of one new column. */
    public static class DefaultValueEntry {
        final String tableName;
        final String columnName;
        final Object value;

        public DefaultValueEntry(String tableName, String columnName, Object value) {
            this.tableName = tableName;
            this.columnName = columnName;
            this.value = value;
        }

        /** An entry giving each existing row a new random UUID. */
        public static DefaultValueEntry newUuid(String tableName, String columnName) {
            return new DefaultValueEntry(tableName, columnName, D.newUuid());
        }

        /** An entry giving each existing row the current UTC time. */
        public static DefaultValueEntry newTimestampDefaultNow(String tableName, String columnName) {
            return new DefaultValueEntry(tableName, columnName, D.now());
        }

        public String getTableName() {
            return tableName;
        }

        public String getColumnName() {
            return columnName;
        }

        public Object getValue() {
            return value;
        }

        /** The value as SQL text, or null. */
        public String getSql() {
            if (value == null)
                return null;
            if (value instanceof Boolean b)
                return D.boolValue(b).trim();
            if (value instanceof Enum<?> e)
                return Integer.toString(e.ordinal());
            return value.toString();
        }

        @Override
        public String toString() {
            return tableName + "." + columnName + "=" + getSql();
        }
    }

    private final Map<String, DefaultValueEntry> entries = new LinkedHashMap<>();

    public DefaultValueSet(DefaultValueEntry... entries) {
        if (entries != null) {
            for (DefaultValueEntry e : entries)
                add(e);
        }
    }

    private static String key(String tableName, String columnName) {
        return tableName + "." + columnName;
    }

    public void add(DefaultValueEntry entry) {
        if (entries.put(key(entry.tableName, entry.columnName), entry) != null)
            throw new IllegalArgumentException("Duplicate default value for " + entry.tableName + "." + entry.columnName);
    }

    /** True if the set has a value for the column, even a null one. */
    public boolean contains(Table table, Column column) {
        return entries.containsKey(key(table.getName(), column.getName()));
    }

    /** The value of the column as SQL text, or null. */
    public String getDefault(Table table, Column column) {
        DefaultValueEntry e = entries.get(key(table.getName(), column.getName()));
        return e == null ? null : e.getSql();
    }

    /** The tables the set has values for. */
    public Set<String> getTableNames() {
        Set<String> names = new LinkedHashSet<>();
        for (DefaultValueEntry e : entries.values())
            names.add(e.tableName);
        return names;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }
}
