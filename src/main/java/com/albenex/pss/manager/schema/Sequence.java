/*
 * Holds a sequence's attributes, read from the PostgreSQL catalog, taken from the SQL Server
 * catalog, or given directly from DDL. createSql writes start, increment, a cache above 1 and
 * cycle; min and max values are kept but neither written nor compared. equals and hashCode use
 * name, start and increment only, so SchemaDiff treats sequences that differ only in limits, cache
 * or cycle as unchanged.
 */
package com.albenex.pss.manager.schema;

import com.albenex.pss.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

/**
 * A sequence of a {@link Schema}, with its start, increment, cache size, cycling and limits. The
 * constructors that take a schema add the sequence to it.
 */
public class Sequence {
    final String name;
    /**
     * These defaults stay in place when reading from PostgreSQL finds no row.
     */
    long startValue = 1;
    long incrementBy = 1;
    int cacheSize = 1;
    boolean cycle;
    long minValue = 1;
    long maxValue = Long.MAX_VALUE;

    /** Reads a PostgreSQL sequence and adds it to the schema. */
    Sequence(Schema schema, Connection connection, String name, int postgresVersion) throws SQLException {
        this.name = name;
        // The pg_sequences view exists from PostgreSQL 10. Older versions keep these values in the
        // sequence relation itself, which is why the query there names the schema and sequence as
        // quoted identifiers instead of bound parameters.
        if (postgresVersion >= 10) {
            try (PreparedStatement ps = connection.prepareStatement(
                    "select start_value, increment_by, cache_size, cycle, min_value, max_value from pg_sequences where schemaname = ? and sequencename = ?")) {
                ps.setString(1, schema.getName());
                ps.setString(2, name);
                try (ResultSet rs = ps.executeQuery()) {
                    // With no row, the defaults remain, and the sequence is still added to the
                    // schema.
                    if (rs.next())
                        read(rs);
                }
            }
        } else {
            try (PreparedStatement ps = connection.prepareStatement(
                    "select start_value, increment_by, cache_value, is_cycled, min_value, max_value from " + StringUtil.sqlIdentifier(schema.getName()) + "." + StringUtil.sqlIdentifier(name))) {
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next())
                        read(rs);
                }
            }
        }
        // put replaces any sequence already registered under this name.
        schema.sequences.put(name, this);
    }

    /** A sequence whose attributes are known (SQL Server catalog), added to the schema. */
    Sequence(Schema schema, String name, long startValue, long incrementBy, int cacheSize, boolean cycle, long minValue, long maxValue) {
        this(name, startValue, incrementBy, cacheSize, cycle, minValue, maxValue);
        schema.sequences.put(name, this);
    }

    /** A sequence defined in DDL; the caller adds it to a schema. */
    public Sequence(String name, long startValue, long incrementBy, int cacheSize, boolean cycle, long minValue, long maxValue) {
        this.name = name;
        this.startValue = startValue;
        this.incrementBy = incrementBy;
        this.cacheSize = cacheSize;
        this.cycle = cycle;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * Values are read by position 1 to 6, so both queries must select their columns in this order.
     */
    private void read(ResultSet rs) throws SQLException {
        startValue = rs.getLong(1);
        incrementBy = rs.getLong(2);
        cacheSize = rs.getInt(3);
        cycle = rs.getBoolean(4);
        minValue = rs.getLong(5);
        maxValue = rs.getLong(6);
    }

    public String getName() {
        return name;
    }

    public long getStartValue() {
        return startValue;
    }

    public long getIncrementBy() {
        return incrementBy;
    }

    void create(Sql sql) {
        sql.addExecute(createSql());
    }

    void drop(Sql sql) {
        sql.addExecute("drop sequence " + StringUtil.sqlIdentifier(name));
    }

    String createSql() {
        StringBuilder sb = new StringBuilder("create sequence ").append(StringUtil.sqlIdentifier(name))
                .append(" start with ").append(startValue).append(" increment by ").append(incrementBy);
        // A cache of 1 is left out. Min and max values are never written.
        if (cacheSize > 1)
            sb.append(" cache ").append(cacheSize);
        if (cycle)
            sb.append(" cycle");
        return sb.toString();
    }

    /** Sequences compare by name, start and increment; limits and caching follow the database. */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj instanceof Sequence s)
            return s.name.equals(name) && s.startValue == startValue && s.incrementBy == incrementBy;
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal sequences hash alike.
        return Objects.hash(name, startValue, incrementBy);
    }

    @Override
    public String toString() {
        return "Sequence " + name + " start " + startValue + " increment " + incrementBy;
    }
}
