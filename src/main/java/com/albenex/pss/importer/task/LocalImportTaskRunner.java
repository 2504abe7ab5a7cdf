package com.albenex.pss.importer.task;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs import tasks of one category on this server, one at a time, on a thread of its own.
 */
public class LocalImportTaskRunner {

    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final ImportTaskCategory category;
    private final boolean yieldToWorkers;
    private final ExecutorService executor;
    private ImportTask currentTask;
    private Thread currentThread;
    private boolean cancelled;
    private Runnable onCancelComplete;

    /**
     * @param yieldToWorkers - true to leave tasks to grid workers while any is available
     */
    public LocalImportTaskRunner(Logic logic, ImportTaskCategory category, boolean yieldToWorkers) {
        this.logic = logic;
        this.category = category;
        this.yieldToWorkers = yieldToWorkers;
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "import-" + category.name().toLowerCase());
            t.setDaemon(true);
            return t;
        });
    }

    public boolean isYieldToWorkers() {
        return yieldToWorkers;
    }

    /**
     * Starts the task; it reports its result to its own callback.
     * @param onCancelComplete - run once the task has stopped, when it was cancelled (may be null)
     * @throws IllegalStateException when a task already runs
     */
    public synchronized void runTask(ImportTask task, Runnable onCancelComplete) {
        if (currentTask != null) {
            throw new IllegalStateException("Import " + category + " runner busy with job " + currentTask.getJob());
        }
        currentTask = task;
        cancelled = false;
        this.onCancelComplete = onCancelComplete;
        try {
            executor.execute(() -> run(task));
        } catch (RejectedExecutionException e) {
            currentTask = null;
            this.onCancelComplete = null;
            throw new IllegalStateException("Import " + category + " runner is shut down", e);
        }
    }

    private void run(ImportTask task) {
        try {
            synchronized (this) {
                if (cancelled) {
                    return;
                }
                currentThread = Thread.currentThread();
            }
            task.run(logic);
        } catch (Throwable t) {
            LOG.error(t, "Import %s task of job %s failed", category, task.getJob());
        } finally {
            Runnable after;
            synchronized (this) {
                after = cancelled ? this.onCancelComplete : null;
                currentTask = null;
                currentThread = null;
                this.onCancelComplete = null;
                // clear an interrupt of the cancel so it does not reach the next task
                Thread.interrupted();
            }
            if (after != null) {
                after.run();
            }
        }
    }

    /** Stops the running task by interrupting it; its onCancelComplete runs once it has stopped. */
    public synchronized void cancelTask() {
        if (currentTask != null) {
            cancelled = true;
            if (currentThread != null) {
                currentThread.interrupt();
            }
        }
    }

    public void shutdown() {
        cancelTask();
        // a task not yet started still ends (skipped) so that its onCancelComplete runs
        for (Runnable notStarted : executor.shutdownNow()) {
            notStarted.run();
        }
    }

    @Override
    public String toString() {
        return "LocalImportTaskRunner{" + category + (currentTask != null ? " " + currentTask.getJob() : "") + "}";
    }
}
