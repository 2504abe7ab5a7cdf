package com.albenex.pss.manager.util;

import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * An executor that keeps the tasks given to it and runs them, in order, when it is closed (so
 * that work can be collected while a lock is held and run after it is let go).
 */
public class OnCloseExecutor implements Executor, AutoCloseable {

    private static final Log LOG = Log.makeLog();

    private final List<Runnable> tasks = new ArrayList<>();

    @Override
    public synchronized void execute(Runnable command) {
        tasks.add(command);
    }

    /** Runs the kept tasks; one that fails is logged and the others still run. */
    @Override
    public void close() {
        List<Runnable> toRun;
        synchronized (this) {
            toRun = new ArrayList<>(tasks);
            tasks.clear();
        }
        for (Runnable r : toRun) {
            try {
                r.run();
            } catch (RuntimeException e) {
                LOG.error(e, "Error running task on close");
            }
        }
    }
}
