/*
 * A database-wide lock that at most one application server holds at a time, held for as long as
 * the connection it was taken on stays open and is kept alive.
 */
package com.albenex.pss.manager.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

interface DatabaseMutex {

    /** Tries once to take the lock; a result of 0 or more means it was taken. */
    int tryAcquire() throws SQLException;

    /** A statement that keeps the lock's connection alive; the caller runs and closes it. */
    PreparedStatement getKeepAliveStatement(int keepAliveSeconds) throws SQLException;

    /** True if the keep-alive statement itself waits for the keep-alive period. */
    boolean isKeepAliveStatementBlocking();

    void release() throws SQLException;
}
