/*
 * Supported database kinds; each one carries the JDBC subprotocol that the settings builder
 * requires directly after "jdbc:" in the URL.
 */
package com.albenex.pss.manager.db.connection;

public enum DatabaseKind
{
    POSTGRESQL("postgresql"),
    SQLSERVER("sqlserver");

    private final String subprotocol;

    DatabaseKind(final String subprotocol)
    {
        this.subprotocol = subprotocol;
    }

    String subprotocol()
    {
        return subprotocol;
    }
}
