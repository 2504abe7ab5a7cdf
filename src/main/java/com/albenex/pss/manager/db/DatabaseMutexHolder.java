/*
 * Holds an application-wide lock in the database so that a second server cannot take it.
 * Construction opens a dedicated connection, chooses the SQL Server or Postgres mutex by database
 * type, and throws AppMutexAlreadyLockedException if the lock is held. After acquisition, a
 * single-thread executor keeps running the mutex's keep-alive statement on that connection. If the
 * keep-alive fails, the holder reconnects and acquires again, and if that also fails it runs the
 * failure handler. release stops the loop, cancels any running statement, releases the lock and
 * closes the connection.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.database.connection.DatabaseConnectionProvider;
import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.hibernate.AppMutexAlreadyLockedException;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class DatabaseMutexHolder {

    private static final Log LOG = Log.makeLog();

    /**
     * Checked only when running under JUnit; when true, construction fails as if another server
     * held the lock.
     */
    public static boolean UNIT_TEST_LOCK_MUTEX = false;

    private final ScheduledExecutorService executor;
    private final DatabaseConnectionProvider connectionProvider;
    private final Runnable failureHandler;
    private final int keepAliveSeconds;
    /**
     * Guards activeKeepAliveStatement between the executor thread and the thread calling release.
     */
    private final Object keepAliveMutex = new Object();
    /**
     * Starts true. Once release clears it, the loop stops, and errors caused by shutdown are
     * neither logged nor retried.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);

    private volatile Connection connection;
    private volatile PreparedStatement activeKeepAliveStatement;
    private DatabaseMutex databaseMutex;

    public DatabaseMutexHolder(final DatabaseConnectionProvider connectionProvider, final Runnable failureHandler, final int keepAliveSeconds) throws AppMutexAlreadyLockedException, SQLException {
        this(ThreadUtil.newSingleThreadScheduledExecutor("db-mutex", 0L, true, false), connectionProvider, failureHandler, keepAliveSeconds);
    }

    public DatabaseMutexHolder(final ScheduledExecutorService executor, final DatabaseConnectionProvider connectionProvider, final Runnable failureHandler, final int keepAliveSeconds) throws AppMutexAlreadyLockedException, SQLException {
        if (OsUtil.RUNNING_IN_JUNIT) {
            if (UNIT_TEST_LOCK_MUTEX) {
                throw new AppMutexAlreadyLockedException("locked for unit test");
            }
        }

        this.executor = executor;
        this.connectionProvider = connectionProvider;
        this.failureHandler = failureHandler;
        this.keepAliveSeconds = keepAliveSeconds;

        // The lock is taken during construction, so a constructed holder always owns it.
        getNewConnectionAndAcquireMutex();
    }

    private void getNewConnectionAndAcquireMutex() throws AppMutexAlreadyLockedException, SQLException {
        // The field is cleared only when the close succeeds.
        tryCloseOldConnectionIfRequired();
        connection = connectionProvider.getConnection();
        if(DatabaseType.get() == DatabaseType.SQLSERVER) {
           databaseMutex = new SqlServerMutexImpl(connection);
        } else {
            databaseMutex = new PostgresMutexImpl(connection);
        }

        try {
            final int returnValue = databaseMutex.tryAcquire();

            // Any non-negative value counts as acquired; a negative value is logged and reported
            // as held by another server.
            if (returnValue >= 0) {
                if (!running.get()) {
                    connection.close();
                    return;
                }
                LOG.info("Acquired database app mutex");
                executor.execute(this::keepConnectionAlive);
            } else {
                LOG.info("Failed to acquire database app mutex: %s", returnValue);
                throw new AppMutexAlreadyLockedException("another server");
            }
        } catch (final Throwable t) {
            LOG.error(t, "Error acquiring database app mutex");
            connection.close();
            throw t;
        }
    }

    private void tryCloseOldConnectionIfRequired() {
        if (connection != null) {
            try {
                connection.close();
                connection = null;
            } catch (final Throwable t) {
                LOG.error(t, "Failed to close old connection");
            }
        }
    }

    private void keepConnectionAlive() {
        boolean needNewConnection = false;

        // Runs once; each break skips to the rescheduling step below.
        do {
            try {
                if (running.get()) {
                    assert connection != null;

                    try {
                        synchronized (keepAliveMutex) {
                            // The statement is published under the lock so that release can cancel
                            // it. Its timeout is the keep-alive period plus 60 seconds, so 30
                            // gives 90.
                            activeKeepAliveStatement = databaseMutex.getKeepAliveStatement(keepAliveSeconds);
                            activeKeepAliveStatement.setQueryTimeout(keepAliveSeconds + 60);
                        }
                        // Checked again after publishing, so a release that happened in between
                        // skips execution.
                        if (running.get()) {
                            activeKeepAliveStatement.execute();
                        } else {
                            break;
                        }
                    } catch (final SQLException e) {
                        // A SQLException after release, such as the one from cancel, is treated as
                        // shutdown, not as a connection failure.
                        if (running.get()) {
                            LOG.error(e, "Failed while keeping database mutex connection alive");
                            needNewConnection = true;
                        }
                        break;
                    } finally {
                        synchronized (keepAliveMutex) {
                            if (activeKeepAliveStatement != null) {
                                activeKeepAliveStatement.close();
                                activeKeepAliveStatement = null;
                            }
                        }
                    }
                } else {
                    break;
                }
            } catch (final Throwable t) {
                if (running.get()) {
                    LOG.error(t, "Unknown error encountered while keeping app mutex alive");
                    needNewConnection = true;
                }
            }
        } while (false);

        // Nothing is queued again once running is false, which ends the loop.
        if (running.get()) {
            if (needNewConnection) {
                try {
                    LOG.info("Attempting to reacquire database mutex...");
                    // On success this queues a fresh keep-alive itself, so the loop continues on
                    // the new connection.
                    getNewConnectionAndAcquireMutex();
                } catch (final Throwable t) {
                    if (running.get()) {
                        LOG.error(t, "Failed to reacquire app mutex, quitting...");
                        failureHandler.run();
                    }
                }
            } else {
                // A blocking statement is queued again at once because it waits by itself; a
                // non-blocking one is scheduled after keepAliveSeconds.
                if(databaseMutex.isKeepAliveStatementBlocking()){
                    executor.execute(this::keepConnectionAlive);
                } else {
                    executor.schedule(this::keepConnectionAlive, keepAliveSeconds, TimeUnit.SECONDS);
                }
            }
        }
    }

    public void release() {
        // The flag is cleared before cancelling, so the keep-alive thread treats the resulting
        // error as shutdown. The connection is closed and the executor shut down even if releasing
        // the lock fails.
        this.running.set(false);
        tryCancelKeepAliveIfRequired();
        try {
            releaseMutex();
        } catch (Throwable t) {
            LOG.error(t, "Error releasing database app mutex");
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException e) {
                LOG.error(e, "Error closing database connection");
            }
            executor.shutdownNow();
        }
    }
    private void releaseMutex() throws SQLException {
        databaseMutex.release();
    }

    private void tryCancelKeepAliveIfRequired() {
        // Cancels under the lock so that it does not race with the statement being created or
        // closed.
        synchronized (keepAliveMutex) {
            if (activeKeepAliveStatement != null) {
                try {
                    activeKeepAliveStatement.cancel();
                    activeKeepAliveStatement = null;
                } catch (Throwable t) {
                    LOG.error(t, "Failed to cancel keep alive statement");
                }
            }
        }
    }
}
