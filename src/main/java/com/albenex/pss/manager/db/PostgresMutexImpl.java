/*
 * The application mutex on PostgreSQL: a session-level advisory lock on a fixed key, taken without
 * waiting, kept alive with a trivial query.
 */
package com.albenex.pss.manager.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class PostgresMutexImpl implements DatabaseMutex {
    /** The advisory lock key of the application mutex. */
    static final String LOCK_KEY_SQL = "hashtext('pss_app_mutex')";

    private final Connection connection;

    PostgresMutexImpl(Connection connection) {
        this.connection = connection;
    }

    @Override
    public int tryAcquire() throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("select pg_try_advisory_lock(" + LOCK_KEY_SQL + ")");
             ResultSet rs = ps.executeQuery()) {
            return rs.next() && rs.getBoolean(1) ? 0 : -1;
        }
    }

    @Override
    public PreparedStatement getKeepAliveStatement(int keepAliveSeconds) throws SQLException {
        return connection.prepareStatement("select 1");
    }

    @Override
    public boolean isKeepAliveStatementBlocking() {
        return false;
    }

    @Override
    public void release() throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("select pg_advisory_unlock(" + LOCK_KEY_SQL + ")")) {
            ps.execute();
        }
    }
}
