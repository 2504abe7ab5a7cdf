/*
 * The application mutex on SQL Server: an exclusive session-owned application lock taken with
 * sp_getapplock without waiting (its result is 0 or more when granted), kept alive with a trivial
 * query.
 */
package com.albenex.pss.manager.db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

class SqlServerMutexImpl implements DatabaseMutex {
    static final String RESOURCE = "pss_app_mutex";

    private final Connection connection;

    SqlServerMutexImpl(Connection connection) {
        this.connection = connection;
    }

    @Override
    public int tryAcquire() throws SQLException {
        try (CallableStatement cs = connection.prepareCall("{? = call sp_getapplock(@Resource = ?, @LockMode = 'Exclusive', @LockOwner = 'Session', @LockTimeout = 0)}")) {
            cs.registerOutParameter(1, Types.INTEGER);
            cs.setString(2, RESOURCE);
            cs.execute();
            return cs.getInt(1);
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
        try (CallableStatement cs = connection.prepareCall("{call sp_releaseapplock(@Resource = ?, @LockOwner = 'Session')}")) {
            cs.setString(1, RESOURCE);
            cs.execute();
        }
    }
}
