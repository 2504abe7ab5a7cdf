/*
 * The tests check getJdbcUrl with no connection string, a blank one and a given one, then how
 * ConnectionString.create splits a JDBC URL and which strings it rejects.
 */
package com.albenex.pss.database;

import com.albenex.pss.database.connection.ConnectionString;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The JDBC URL that the server connects with: a given connection string wins, else one is built. */
class DatabaseCreateConnectionConfigTest {

    @Test
    void urlIsBuiltFromHostPortAndDatabaseUnlessAConnectionStringIsGiven() {
        // A null connection string and a whitespace-only one both fall back to the URL built from
        // host, port and database.
        assertEquals("jdbc:postgresql://127.0.0.1:5432/pss",
                new DatabaseCreateConnectionConfig("127.0.0.1", "5432", "pss", "pss", "pw", null).getJdbcUrl());
        assertEquals("jdbc:postgresql://127.0.0.1:5432/pss",
                new DatabaseCreateConnectionConfig("127.0.0.1", "5432", "pss", "pss", "pw", "  ").getJdbcUrl());
        // Without host and port the built URL drops the "//host:port/" part and keeps only the
        // database name.
        assertEquals("jdbc:postgresql:pss",
                new DatabaseCreateConnectionConfig(null, null, "pss", null, null, null).getJdbcUrl());
        // A given connection string is returned unchanged, even for another driver, and host "h"
        // and port "1" are not used.
        assertEquals("jdbc:sqlserver://db:1433;databaseName=pss",
                new DatabaseCreateConnectionConfig("h", "1", "pss", null, null, "jdbc:sqlserver://db:1433;databaseName=pss").getJdbcUrl());
    }

    @Test
    void connectionStringSplitsIntoSubprotocolAndSubname() {
        ConnectionString cs = ConnectionString.create("jdbc:postgresql://127.0.0.1:5432/pss");
        assertEquals("postgresql", cs.subprotocol());
        assertEquals("//127.0.0.1:5432/pss", cs.subname());
        // Both a string without the "jdbc:" prefix and "jdbc:" with nothing after it are refused.
        assertThrows(IllegalArgumentException.class, () -> ConnectionString.create("postgresql://x/pss"));
        assertThrows(IllegalArgumentException.class, () -> ConnectionString.create("jdbc:"));
    }
}
