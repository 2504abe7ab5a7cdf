package com.albenex.pss.manager.schema;

import java.util.Set;

/**
 * An upgrader for steps that add columns: the tables named in its {@link DefaultValueSet} count as
 * restructured, and each new column listed there takes its value in existing rows.
 */
public class SimpleUpgrader extends AbstractUpgrader {
    private final DefaultValueSet defaultValues;

    public SimpleUpgrader(DefaultValueSet.DefaultValueEntry... entries) {
        this.defaultValues = new DefaultValueSet(entries);
    }

    public DefaultValueSet getDefaultValues() {
        return defaultValues;
    }

    @Override
    protected Set<String> implicitlyRestructuredTables() {
        return defaultValues.getTableNames();
    }

    @Override
    public String getNewColumnDefault(Table table, Column column) {
        if (defaultValues.contains(table, column))
            return defaultValues.getDefault(table, column);
        return super.getNewColumnDefault(table, column);
    }
}
