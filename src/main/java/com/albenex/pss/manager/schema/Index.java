package com.albenex.pss.manager.schema;

import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An index on a {@link Table}: its name, whether it is unique, its columns (or expressions) in
 * order, and for a partial index the where clause in the canonical form of
 * {@link com.albenex.pss.manager.schema.parser.WhereClauseNormalizer}.
 */
public class Index {
    final String name;
    final boolean unique;
    final List<String> columns;
    final String whereClause;

    public Index(String name, boolean unique, List<String> columns, String whereClause) {
        this.name = name;
        this.unique = unique;
        this.columns = new ArrayList<>(columns);
        this.whereClause = whereClause;
    }

    public String getName() {
        return name;
    }

    public boolean isUnique() {
        return unique;
    }

    public List<String> getColumns() {
        return columns;
    }

    public String getWhereClause() {
        return whereClause;
    }

    /** Returns SQL to create the index, to pass to Sql.addExecute() */
    String createSql(Table table) {
        List<String> cols = new ArrayList<>();
        for (String c : columns)
            cols.add(c.matches("[a-z_][a-z0-9_]*") ? c : c.matches("[A-Za-z_][A-Za-z0-9_]*") ? StringUtil.sqlIdentifier(c) : c);
        return "create " + (unique ? "unique " : "") + "index " + StringUtil.sqlIdentifier(name) + " on " + table
                + " (" + String.join(", ", cols) + ")" + (whereClause == null ? "" : " where " + whereClause);
    }

    /** Returns SQL to drop the index, to pass to Sql.addExecute() */
    String dropSql(Table table) {
        return switch (com.albenex.pss.database.hibernate.DatabaseType.get()) {
            case SQLSERVER -> "drop index " + StringUtil.sqlIdentifier(name) + " on " + table;
            case POSTGRES -> "drop index " + StringUtil.sqlIdentifier(name);
        };
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj instanceof Index i)
            return i.name.equals(name) && i.unique == unique && i.columns.equals(columns) && Objects.equals(i.whereClause, whereClause);
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, unique, columns, whereClause);
    }

    @Override
    public String toString() {
        return "Index " + name + (unique ? " unique " : " ") + columns + (whereClause == null ? "" : " where " + whereClause);
    }
}
