/*
 * Wraps a ScheduledExecutorService so that each task it runs is timed under a reason string and,
 * when a TracingExecutorStats is supplied, recorded there on completion. Every entry point passes
 * the Runnable through wrap, which opens a timing scope via startExecution, runs the task and
 * closes the scope to record elapsed nanoseconds. withContext returns a sibling sharing the same
 * delegate and stats that also suffixes the worker thread name while each task runs. After the
 * delegate is shut down, execute drops tasks and the schedule methods return the shared CANCELLED
 * future instead of submitting.
 */
package com.albenex.pss.util;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Delayed;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Encapsulates execution of long-running background tasks via another (provided) delegate service, passing a {@link
 * StopWatch} for recording activity.<p>
 * <em>However</em>, the <em>constraint</em> is that a wrapping task <em>must exactly correspond</em> with a delegate task.<p>
 * An implication of this model is that task execution timing is not recorded for tasks executing <em>sub-tasks</em>
 * unless they create and wrap a delegate task of their own.
 */
public class SimpleTracingExecutorService implements TracingExecutorWithContext {
    private static final Log LOG = Log.makeLog();
    /**
     * Shared placeholder returned by the schedule methods once the delegate is shut down, so
     * callers always get a future that reports itself cancelled and done, and whose get throws
     * CancellationException.
     */
    private static final ScheduledFuture<?> CANCELLED = new ScheduledFuture<Object>() {
        @Override public boolean cancel(boolean mayInterruptIfRunning) { return true; }
        @Override public long getDelay(TimeUnit unit) { return Long.MIN_VALUE; }

        // Orders the placeholder before any other Delayed and equal only to itself, consistent
        // with its Long.MIN_VALUE delay.
        @Override public int compareTo(Delayed o) {
            return o == CANCELLED ? 0 : -1;
        }

        @Override public boolean isCancelled() { return true; }
        @Override public boolean isDone() { return true; }
        @Override public Object get() { throw new CancellationException(); }
        @Override public Object get(long timeout, TimeUnit unit) { throw new CancellationException(); }
    };

    private final ScheduledExecutorService executor;
    private final String executorName;
    /**
     * Null for instances made by the factories; set only through withContext, where it becomes a
     * thread-name suffix during each task.
     */
    private final String context;
    private final TracingExecutorStats stats;

    public static SimpleTracingExecutorService create(ScheduledExecutorService executor, String executorName, TracingExecutorStats stats) {
        return new SimpleTracingExecutorService(executor, executorName, null, stats, true);
    }

    public static SimpleTracingExecutorService create(ScheduledExecutorService executor, String executorName) {
        return new SimpleTracingExecutorService(executor, executorName, null, null, true);
    }

    /**
     * Builds its own single-thread delegate named after the executor, so shutdown on this instance
     * stops a thread nothing else uses.
     */
    public static SimpleTracingExecutorService create(String executorName, TracingExecutorStats stats) {
        return new SimpleTracingExecutorService(ThreadUtil.newSingleThreadScheduledExecutor(executorName, 0, true, false),
                executorName, null, stats, true);
    }

    public static SimpleTracingExecutorService create(String executorName, TracingExecutorStats stats, int size) {
        return new SimpleTracingExecutorService(ThreadUtil.newFixedThreadPool(size, executorName, 0, true, false, false),
                executorName, null, stats, true);
    }

    /**
     * The last flag is true only from the factories, so stats logging is scheduled once per
     * delegate and not again for each withContext sibling.
     */
    private SimpleTracingExecutorService(ScheduledExecutorService executor, String executorName, String context, TracingExecutorStats stats, boolean scheduleStatsLogging) {
        this.executor = executor;
        this.executorName = executorName;
        this.context = context;
        this.stats = stats;
        if (stats != null && scheduleStatsLogging) {
            stats.scheduleLogging(executor, executorName);
        }
    }

    /**
     * Uses shutdownNow, so queued tasks are dropped and running ones interrupted, then waits at
     * most five seconds; on interrupt the thread's interrupt flag is restored for the caller.
     */
    public void shutdown() {
        this.executor.shutdownNow();
        try {
            this.executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LOG.error("Interrupted while shutting down %s executor", this.executorName);
            Thread.currentThread().interrupt();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void execute(String reason, final Runnable r) {
        // Tasks submitted after shutdown are silently ignored rather than rejected by the
        // delegate.
        if (executor.isShutdown()) { return; }
        executor.execute(wrap(reason, r));
    }

    /** {@inheritDoc} */
    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(String reason, Runnable r, long initialDelay, long delay, TimeUnit units) {
        if (executor.isShutdown()) { return CANCELLED; }
        return executor.scheduleWithFixedDelay(wrap(reason, r), initialDelay, delay, units);
    }

    /** {@inheritDoc} */
    @Override
    public ScheduledFuture<?> schedule(String reason, Runnable r, long delay, TimeUnit units) {
        if (executor.isShutdown()) { return CANCELLED; }
        return executor.schedule(wrap(reason, r), delay, units);
    }

    @Override
    public TracingExecutor withContext(String context) {
        // Passes false so the shared stats logging already scheduled by the factory is not
        // scheduled a second time.
        return new SimpleTracingExecutorService(executor, executorName, context, stats, false);
    }

    @Override
    public Executor withReason(final String reason) {
        // The returned Executor tags every command with the fixed reason, for callers that expect
        // a plain Executor.
        return new Executor() {
            @Override
            public void execute(Runnable command) {
                executor.execute(wrap(reason, command));
            }
        };
    }

    /**
     * Catching every Throwable keeps failures from reaching the delegate; for
     * scheduleWithFixedDelay this matters because a task that throws would have its later runs
     * suppressed.
     */
    private Runnable wrap(String reason, final Runnable runnable) {
        return () -> {
            // try-with-resources closes the scope even when the task throws, so timing is recorded
            // and any renamed thread gets its old name back before the catch logs the error.
            try (AutoCloseable closeable = startExecution(reason, context)) {
                runnable.run();
            } catch (Throwable t) {
                LOG.error(t, "%s %s thread error: " + t.getMessage(), executorName, reason);
            }
        };
    }

    private AutoCloseable startExecution(final String reason, String context) {
        final StopWatch stopWatch = StopWatch.createStarted();
        if (context != null) {
            final Thread currentThread = Thread.currentThread();
            final String oldThreadName = currentThread.getName();
            // For a thread named pool-1 and context cam7 the task runs as pool-1-cam7, and the
            // closer restores pool-1 afterwards.
            currentThread.setName(oldThreadName + '-' + context);
            return () -> {
                currentThread.setName(oldThreadName);
                if (stats != null) {
                    stats.recordTask(reason, stopWatch.getNs());
                }
            };
        } else {
            return () -> {
                if (stats != null) {
                    stats.recordTask(reason, stopWatch.getNs());
                }
            };
        }
    }
}
