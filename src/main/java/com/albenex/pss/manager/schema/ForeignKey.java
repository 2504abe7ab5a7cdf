package com.albenex.pss.manager.schema;

import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A foreign key constraint of a {@link Table}: its columns, the referenced table and columns, and
 * the delete action (null for none).
 */
public class ForeignKey {
    final String name;
    final List<String> columns;
    final String referencedTable;
    final List<String> referencedColumns;
    final String onDelete;

    public ForeignKey(String name, List<String> columns, String referencedTable, List<String> referencedColumns, String onDelete) {
        this.name = name;
        this.columns = new ArrayList<>(columns);
        this.referencedTable = referencedTable;
        this.referencedColumns = new ArrayList<>(referencedColumns);
        this.onDelete = onDelete;
    }

    public String getName() {
        return name;
    }

    public List<String> getColumns() {
        return columns;
    }

    public String getReferencedTable() {
        return referencedTable;
    }

    public List<String> getReferencedColumns() {
        return referencedColumns;
    }

    private static String list(List<String> names) {
        List<String> out = new ArrayList<>();
        for (String n : names)
            out.add(StringUtil.sqlIdentifier(n));
        return "(" + String.join(", ", out) + ")";
    }

    /** Returns SQL to add the constraint to the table, to pass to Sql.addExecute() */
    String createSql(Table table) {
        StringBuilder sb = new StringBuilder();
        sb.append("alter table ").append(table).append(" add constraint ").append(StringUtil.sqlIdentifier(name))
          .append(" foreign key ").append(list(columns))
          .append(" references ").append(StringUtil.sqlIdentifier(referencedTable));
        if (!referencedColumns.isEmpty())
            sb.append(' ').append(list(referencedColumns));
        if (onDelete != null)
            sb.append(" on delete ").append(onDelete);
        return sb.toString();
    }

    /** Returns SQL to drop the constraint, to pass to Sql.addExecute() */
    String dropSql(Table table) {
        return "alter table " + table + " drop constraint " + StringUtil.sqlIdentifier(name);
    }

    /**
     * Same name, columns, referenced table and delete action. Referenced columns count only when
     * both sides name them, since DDL may leave them to the referenced primary key.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj instanceof ForeignKey fk) {
            return fk.name.equals(name) && fk.columns.equals(columns) && fk.referencedTable.equals(referencedTable)
                    && (fk.referencedColumns.isEmpty() || referencedColumns.isEmpty() || fk.referencedColumns.equals(referencedColumns))
                    && Objects.equals(fk.onDelete, onDelete);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, columns, referencedTable);
    }

    @Override
    public String toString() {
        return "ForeignKey " + name + " " + columns + " -> " + referencedTable + referencedColumns + (onDelete == null ? "" : " on delete " + onDelete);
    }
}
