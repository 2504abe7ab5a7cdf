/*
 * Stops the timer thread the PostgreSQL JDBC driver shares between its connections (used for
 * statement timeouts), so that no driver thread outlives the database connections once they are
 * closed. The driver starts the thread again if a later statement needs it.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.util.Log;

import org.postgresql.Driver;
import org.postgresql.util.SharedTimer;

public class PostgresThreadKiller {
    private static final Log LOG = Log.makeLog();

    private PostgresThreadKiller() {
    }

    public static void invoke() {
        try {
            SharedTimer timer = Driver.getSharedTimer();
            int references = timer.getRefCount();
            for (int i = 0; i < references; i++)
                timer.releaseTimer();
            if (references > 0)
                LOG.info("Stopped the PostgreSQL driver timer (%d references)", references);
        } catch (Throwable t) {
            LOG.warn("Could not stop the PostgreSQL driver timer: %s", t);
        }
    }
}
