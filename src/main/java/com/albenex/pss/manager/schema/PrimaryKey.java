package com.albenex.pss.manager.schema;

import com.albenex.pss.util.StringUtil;

import java.util.List;

/**
 * The primary key of a {@link Table}. Its name may be null when read from DDL that did not name it;
 * two keys then compare by columns alone.
 */
public class PrimaryKey extends Unique {

    public PrimaryKey(String name, List<String> columns) {
        super(name == null ? "" : name, columns);
    }

    /** The clause written inside "create table". */
    String inlineSql() {
        return "primary key " + columnListSql();
    }

    @Override
    String createSql(Table table) {
        return "alter table " + table + " add " + (name.isEmpty() ? "" : "constraint " + StringUtil.sqlIdentifier(name) + " ") + inlineSql();
    }

    @Override
    String dropSql(Table table) {
        return "alter table " + table + " drop constraint " + StringUtil.sqlIdentifier(name.isEmpty() ? table.getName() + "_pkey" : name);
    }

    /** Primary keys compare by their columns; their names depend on the database. */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof PrimaryKey pk && pk.columns.equals(columns);
    }

    @Override
    public int hashCode() {
        return columns.hashCode();
    }

    @Override
    public String toString() {
        return "PrimaryKey " + columns;
    }
}
