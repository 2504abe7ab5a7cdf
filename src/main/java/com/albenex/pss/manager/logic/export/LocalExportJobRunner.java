/*
 * Runs export jobs of one category one at a time on a single daemon thread. runJob records the job
 * as current and hands its processing to the executor, and the task's finally block clears the job
 * and thread and then runs any callback left by cancelJob. The current job, its thread and the
 * pending callback are shared between callers and the export thread, and are changed only while
 * holding the runner's monitor.
 */
package com.albenex.pss.manager.logic.export;

import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs export jobs of one category on this server, one at a time, on a thread of its own.
 */
public class LocalExportJobRunner implements ExportJobRunner {

    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final ExportJobCategory category;
    private final boolean yieldToWorkers;
    private final ExecutorService executor;
    private ExportJob currentJob;
    private ExportThread currentThread;
    private Runnable onCancelled;

    /**
     * @param yieldToWorkers - true to leave jobs to grid workers while any is available
     */
    public LocalExportJobRunner(Logic logic, ExportJobCategory category, boolean yieldToWorkers) {
        this.logic = logic;
        this.category = category;
        this.yieldToWorkers = yieldToWorkers;
        // A single-thread executor keeps jobs serial. The daemon flag stops a running export from
        // keeping the JVM alive, and the thread is named "export-" plus the category name in lower
        // case.
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "export-" + category.name().toLowerCase());
            t.setDaemon(true);
            return t;
        });
    }

    @Override
    public ExportJobCategory getCategory() {
        return category;
    }

    public boolean isYieldToWorkers() {
        return yieldToWorkers;
    }

    @Override
    public synchronized boolean isIdle() {
        return currentJob == null;
    }

    @Override
    public synchronized ExportJob getCurrentJob() {
        return currentJob;
    }

    @Override
    public synchronized void runJob(ExportJob job, ExportJobRunProgressListener listener) {
        // A second call made before the first job's task has cleared currentJob fails here rather
        // than queueing.
        if (currentJob != null) {
            throw new IllegalStateException("Export runner busy with " + currentJob.getSignature());
        }
        currentJob = job;
        ExportThread thread = new ExportThread(logic, job, listener, false);
        currentThread = thread;
        executor.submit(() -> {
            try {
                thread.processJob();
            } catch (Throwable t) {
                LOG.error(t, "Export %s failed", job.getSignature());
            } finally {
                // State is cleared under the lock, but the cancel callback runs after leaving it,
                // so the callback does not hold this runner's monitor.
                Runnable after;
                synchronized (LocalExportJobRunner.this) {
                    currentJob = null;
                    currentThread = null;
                    after = onCancelled;
                    onCancelled = null;
                }
                if (after != null) {
                    after.run();
                }
            }
        });
    }

    @Override
    public void cancelJob(Runnable onCancelled) {
        ExportThread thread;
        synchronized (this) {
            if (currentJob == null) {
                thread = null;
            } else {
                // While a job runs, the callback is kept for the export thread to run once
                // processJob returns; a later cancel replaces a callback stored earlier.
                this.onCancelled = onCancelled;
                thread = currentThread;
            }
        }
        // An idle runner runs the callback at once, on the caller's thread.
        if (thread == null) {
            if (onCancelled != null) {
                onCancelled.run();
            }
        } else {
            thread.cancel();
        }
    }

    @Override
    public void shutdown() {
        // Cancels with no callback, then shutdownNow interrupts the executor's thread and drops
        // any task not yet started.
        cancelJob(null);
        executor.shutdownNow();
    }

    @Override
    public String toString() {
        return "LocalExportJobRunner{" + category + (currentJob != null ? " " + currentJob.getSignature() : "") + "}";
    }
}
