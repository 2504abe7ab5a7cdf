package com.albenex.pss.manager.schema;

import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A unique constraint on a {@link Table}: its name and the columns it covers, in order.
 */
public class Unique {
    final String name;
    final List<String> columns;

    public Unique(String name, List<String> columns) {
        this.name = name;
        this.columns = new ArrayList<>(columns);
    }

    public String getName() {
        return name;
    }

    public List<String> getColumns() {
        return columns;
    }

    String columnListSql() {
        List<String> cols = new ArrayList<>();
        for (String c : columns)
            cols.add(StringUtil.sqlIdentifier(c));
        return "(" + String.join(", ", cols) + ")";
    }

    /** Returns SQL to add the constraint to the table, to pass to Sql.addExecute() */
    String createSql(Table table) {
        return "alter table " + table + " add constraint " + StringUtil.sqlIdentifier(name) + " unique " + columnListSql();
    }

    /** Returns SQL to drop the constraint, to pass to Sql.addExecute() */
    String dropSql(Table table) {
        return "alter table " + table + " drop constraint " + StringUtil.sqlIdentifier(name);
    }

    /** Same constraint name and columns. */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj != null && obj.getClass() == getClass()) {
            Unique u = (Unique) obj;
            return u.name.equals(name) && u.columns.equals(columns);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, columns);
    }

    @Override
    public String toString() {
        return "Unique " + name + " " + columns;
    }
}
