package com.albenex.pss.manager.schema;

import com.albenex.pss.database.hibernate.DatabaseType;

import java.sql.Types;

/**
 * The new type an upgrader gives an existing column whose type changes between two schemas: the
 * JDBC type code, the database type name and an optional conversion clause (for example
 * "USING flag::integer" on PostgreSQL, or null). The nested classes name the common types for the
 * current database type.
 */
public class AlteredColumnType {
    final Table table;
    final Column column;
    final int sqlType;
    final String typeName;
    final String using;

    public AlteredColumnType(Table table, Column column, int sqlType, String typeName, String using) {
        this.table = table;
        this.column = column;
        this.sqlType = sqlType;
        this.typeName = typeName;
        this.using = using;
    }

    public Table getTable() {
        return table;
    }

    public Column getColumn() {
        return column;
    }

    public int getSqlType() {
        return sqlType;
    }

    public String getTypeName() {
        return typeName;
    }

    /** The conversion clause, or null. */
    public String getUsing() {
        return using;
    }

    private static String typeFor(String postgres, String sqlServer) {
        return switch (DatabaseType.get()) {
            case POSTGRES -> postgres;
            case SQLSERVER -> sqlServer;
        };
    }

    /** A 32-bit integer column. */
    public static class Int extends AlteredColumnType {
        public Int(Table table, Column column) {
            this(table, column, null);
        }

        public Int(Table table, Column column, String using) {
            super(table, column, Types.INTEGER, typeFor("int4", "int"), using);
        }
    }

    /** A 64-bit integer column. */
    public static class BigInt extends AlteredColumnType {
        public BigInt(Table table, Column column) {
            this(table, column, null);
        }

        public BigInt(Table table, Column column, String using) {
            super(table, column, Types.BIGINT, typeFor("int8", "bigint"), using);
        }
    }

    /** A 16-bit integer column. */
    public static class SmallInt extends AlteredColumnType {
        public SmallInt(Table table, Column column) {
            this(table, column, null);
        }

        public SmallInt(Table table, Column column, String using) {
            super(table, column, Types.SMALLINT, typeFor("int2", "smallint"), using);
        }
    }

    /** A boolean (bit on SQL Server) column. */
    public static class Bool extends AlteredColumnType {
        public Bool(Table table, Column column) {
            this(table, column, null);
        }

        public Bool(Table table, Column column, String using) {
            super(table, column, DatabaseType.get() == DatabaseType.POSTGRES ? Types.BOOLEAN : Types.BIT, typeFor("bool", "bit"), using);
        }
    }

    /** An unbounded text column. */
    public static class Text extends AlteredColumnType {
        public Text(Table table, Column column) {
            this(table, column, null);
        }

        public Text(Table table, Column column, String using) {
            super(table, column, DatabaseType.get() == DatabaseType.POSTGRES ? Types.VARCHAR : Types.NVARCHAR, typeFor("text", "nvarchar(max)"), using);
        }
    }

    /** A date column. */
    public static class Date extends AlteredColumnType {
        public Date(Table table, Column column) {
            this(table, column, null);
        }

        public Date(Table table, Column column, String using) {
            super(table, column, Types.DATE, "date", using);
        }
    }

    @Override
    public String toString() {
        return typeName + (using == null ? "" : " " + using);
    }
}
