package com.albenex.pss.manager.schema;

import com.albenex.pss.util.StringUtil;

import java.util.Objects;

/**
 * One column of a {@link Table}: its name, its database type name (in the canonical form of the
 * current database type, e.g. "int8" or "text" on PostgreSQL), the JDBC type code, whether it is
 * nullable and its default expression, if any.
 */
public class Column {
    final String name;
    String typeName;
    int sqlType;
    boolean nullable;
    String defaultValue;

    public Column(String name, String typeName, int sqlType, boolean nullable, String defaultValue) {
        this.name = name;
        this.typeName = typeName;
        this.sqlType = sqlType;
        this.nullable = nullable;
        this.defaultValue = defaultValue;
    }

    /** Copy of another column under a new name. */
    Column(String name, Column other) {
        this(name, other.typeName, other.sqlType, other.nullable, other.defaultValue);
    }

    public String getName() {
        return name;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getSqlType() {
        return sqlType;
    }

    public boolean isNullable() {
        return nullable;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /** True if this is column columnName of a table named tableName. */
    public boolean namesMatch(Table table, String tableName, String columnName) {
        return table != null && table.getName().equals(tableName) && name.equals(columnName);
    }

    /** True if type and nullability match; names and defaults are compared by the caller. */
    public boolean sameDefinition(Column other) {
        return other != null && typeName.equals(other.typeName) && nullable == other.nullable;
    }

    /** The column as written inside "create table" or after "add". */
    String definitionSql() {
        StringBuilder sb = new StringBuilder();
        sb.append(StringUtil.sqlIdentifier(name)).append(' ').append(typeName);
        if (defaultValue != null)
            sb.append(" default ").append(defaultValue);
        if (!nullable)
            sb.append(" not null");
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj instanceof Column c)
            return c.name.equals(name) && sameDefinition(c);
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, typeName, nullable);
    }

    @Override
    public String toString() {
        return "Column " + name + " " + typeName + (nullable ? "" : " not null");
    }
}
