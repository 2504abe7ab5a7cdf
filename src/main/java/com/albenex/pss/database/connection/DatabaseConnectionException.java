/*
 * Checked exception for a failure to create or close a pool; its only constructor requires a
 * cause.
 */
package com.albenex.pss.database.connection;

public final class DatabaseConnectionException extends Exception {

    private static final long serialVersionUID = -4546991565884436207L;

    public DatabaseConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
