package com.albenex.pss.manager.model;

import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The background thread that applies the deletion policy: every purge interval, or sooner when an
 * early purge is requested, it deletes what the policy says is due. Between purges it runs the
 * queued background purge tasks (file moves, verifications, clean-ups), each for a time slice,
 * until they report that they are done.
 */
public class DeletionThread {
    private static final Log LOG = Log.makeLog();

    /** Time between regular purges. */
    private static final long PURGE_INTERVAL_MS = 10 * 60 * 1000L;

    /** The time a background task may run in one go. */
    private static final long BACKGROUND_TASK_SLICE_MS = 10 * 1000L;

    /** The pause between rounds of background tasks while some are unfinished. */
    private static final long BACKGROUND_TASK_PAUSE_MS = 1000L;

    /**
     * Work done in slices on the deletion thread.
     */
    public interface BackgroundPurgeTask {
        /**
         * Does some of the work, stopping by timeLimit (a System.currentTimeMillis time).
         *
         * @return true when the task has nothing more to do and can be dropped
         */
        boolean purge(long timeLimit) throws InterruptedException;
    }

    private final Logic logic;
    private final PssServerListenerSet listeners;
    private final Object lock = new Object();
    private final List<BackgroundPurgeTask> backgroundTasks = new ArrayList<>();
    private Thread thread;
    private boolean purgeRequested;
    private boolean shuttingDown;
    private long purgesCompleted;
    private boolean purgeRunning;

    public DeletionThread(Logic logic, PssServerListenerSet listeners) {
        this.logic = logic;
        this.listeners = listeners;
    }

    public void start() {
        synchronized (lock) {
            if (thread != null) {
                return;
            }
            thread = new Thread(this::run, "deletion-thread");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Queues a background task, unless it is queued already.
     */
    public void addBackgroundTask(BackgroundPurgeTask task) {
        synchronized (lock) {
            if (!backgroundTasks.contains(task)) {
                backgroundTasks.add(task);
            }
            lock.notifyAll();
        }
    }

    /**
     * Asks for a purge now rather than at the next interval.
     */
    public void requestEarlyPurge() {
        synchronized (lock) {
            purgeRequested = true;
            lock.notifyAll();
        }
    }

    /**
     * Asks for a purge now and waits until one has completed.
     */
    public void purgeAndWait() throws InterruptedException {
        synchronized (lock) {
            long target = purgesCompleted + (purgeRunning ? 2 : 1);
            purgeRequested = true;
            lock.notifyAll();
            while (purgesCompleted < target && !shuttingDown) {
                lock.wait();
            }
        }
    }

    /**
     * Stops the thread and waits for it to end.
     */
    public void shutdown() {
        Thread t;
        synchronized (lock) {
            shuttingDown = true;
            lock.notifyAll();
            t = thread;
        }
        if (t != null) {
            t.interrupt();
            try {
                t.join(30000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void run() {
        long nextPurge = System.currentTimeMillis() + PURGE_INTERVAL_MS;
        try {
            while (true) {
                boolean doPurge;
                List<BackgroundPurgeTask> tasks;
                synchronized (lock) {
                    while (!shuttingDown && !purgeRequested && backgroundTasks.isEmpty()
                            && System.currentTimeMillis() < nextPurge) {
                        lock.wait(Math.max(1, nextPurge - System.currentTimeMillis()));
                    }
                    if (shuttingDown) {
                        return;
                    }
                    doPurge = purgeRequested || System.currentTimeMillis() >= nextPurge;
                    purgeRequested = false;
                    purgeRunning = doPurge;
                    tasks = new ArrayList<>(backgroundTasks);
                }
                if (doPurge) {
                    purge();
                    nextPurge = System.currentTimeMillis() + PURGE_INTERVAL_MS;
                    synchronized (lock) {
                        purgeRunning = false;
                        purgesCompleted++;
                        lock.notifyAll();
                    }
                }
                if (!tasks.isEmpty()) {
                    runBackgroundTasks(tasks);
                    Thread.sleep(BACKGROUND_TASK_PAUSE_MS);
                }
            }
        } catch (InterruptedException e) {
            LOG.info("Deletion thread interrupted");
        } finally {
            synchronized (lock) {
                thread = null;
                lock.notifyAll();
            }
        }
    }

    private void purge() {
        if (logic.isShuttingDown()) {
            return;
        }
        try {
            logic.applyDeletionPolicy(AuditSession.SYSTEM);
        } catch (Throwable t) {
            LOG.error(t, "Deletion thread purge failed");
        }
    }

    private void runBackgroundTasks(List<BackgroundPurgeTask> tasks) throws InterruptedException {
        for (BackgroundPurgeTask task : tasks) {
            if (logic.isShuttingDown()) {
                return;
            }
            boolean done;
            try {
                done = task.purge(System.currentTimeMillis() + BACKGROUND_TASK_SLICE_MS);
            } catch (InterruptedException e) {
                throw e;
            } catch (Throwable t) {
                LOG.error(t, "Background purge task %s failed", task);
                done = true;
            }
            if (done) {
                synchronized (lock) {
                    backgroundTasks.remove(task);
                }
            }
        }
    }
}
