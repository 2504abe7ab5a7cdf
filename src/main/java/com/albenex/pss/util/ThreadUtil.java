package com.albenex.pss.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread helpers: executors whose threads have readable names, chosen stack sizes and daemon
 * flags; runnables and callables that name the thread while they run; interrupting threads by
 * name; and thread dumps to the log or another writer.
 */
public class ThreadUtil {

    private static final Log LOG = Log.makeLog();

    /** Idle time after which a pool thread above the core size ends. */
    private static final long KEEP_ALIVE_MS = 60_000L;

    /** Gives names for threads. */
    public interface ThreadNamer {
        String nextName();
    }

    /** Names every thread with the one name, optionally followed by "_" and a running number. */
    public static class FixedThreadNamer implements ThreadNamer {
        private final String name;
        private final boolean addIndex;
        private final AtomicInteger index = new AtomicInteger();

        public FixedThreadNamer(String name, boolean addIndex) {
            this.name = name;
            this.addIndex = addIndex;
        }

        @Override
        public String nextName() {
            return addIndex ? name + "_" + index.incrementAndGet() : name;
        }
    }

    /** Names the threads of a pool "name_1", "name_2" ..., or just "name" for a single thread pool. */
    public static class PoolThreadNamer extends FixedThreadNamer {
        public PoolThreadNamer(String name, boolean multipleThreads) {
            super(name, multipleThreads);
        }
    }

    /** Makes named threads with the given daemon flag and stack size (0 for the JVM default). */
    public static class NamedThreadFactory implements ThreadFactory {
        private final ThreadNamer namer;
        private final boolean daemon;
        private final long stackSize;

        public NamedThreadFactory(ThreadNamer namer, boolean daemon, long stackSize) {
            this.namer = namer;
            this.daemon = daemon;
            this.stackSize = stackSize;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(null, r, namer.nextName(), stackSize);
            t.setDaemon(daemon);
            return t;
        }
    }

    /** Runs a task with the thread renamed to the given name, restoring the name afterwards. */
    public static class NamedRunnable implements Runnable {
        private final Runnable task;
        private final String name;
        private final boolean catchThrowables;

        /**
         * @param catchThrowables log and swallow anything the task throws (so a repeating
         *            schedule keeps running)
         */
        public NamedRunnable(Runnable task, String name, boolean catchThrowables) {
            this.task = task;
            this.name = name;
            this.catchThrowables = catchThrowables;
        }

        @Override
        public void run() {
            Thread t = Thread.currentThread();
            String oldName = t.getName();
            t.setName(name);
            try {
                task.run();
            } catch (Throwable e) {
                if (!catchThrowables) {
                    throw e;
                }
                LOG.error(e, "Uncaught error in %s", name);
            } finally {
                t.setName(oldName);
            }
        }
    }

    /** Calls a task with the thread renamed by the namer, restoring the name afterwards. */
    public static class ThreadRenamingCallable<V> implements Callable<V> {
        private final Callable<V> task;
        private final ThreadNamer namer;

        public ThreadRenamingCallable(Callable<V> task, ThreadNamer namer) {
            this.task = task;
            this.namer = namer;
        }

        @Override
        public V call() throws Exception {
            Thread t = Thread.currentThread();
            String oldName = t.getName();
            t.setName(namer.nextName());
            try {
                return task.call();
            } finally {
                t.setName(oldName);
            }
        }
    }

    /** Receives the lines of a thread dump. */
    public interface ThreadInfoWriter {
        void info(String str);

        void warn(String str);

        void error(String str);
    }

    private static ThreadFactory factory(String name, boolean multipleThreads, long stackSize, boolean daemon, boolean lowPriority) {
        NamedThreadFactory named = new NamedThreadFactory(new PoolThreadNamer(name, multipleThreads), daemon, stackSize);
        if (!lowPriority) {
            return named;
        }
        return r -> {
            Thread t = named.newThread(r);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        };
    }

    /**
     * A scheduled executor with one thread.
     * @param stackSize thread stack size, 0 for the JVM default
     * @param daemon whether the thread is a daemon thread
     * @param lowPriority whether the thread runs at the lowest priority
     */
    public static ScheduledExecutorService newSingleThreadScheduledExecutor(String name, long stackSize, boolean daemon, boolean lowPriority) {
        return new ScheduledThreadPoolExecutor(1, factory(name, false, stackSize, daemon, lowPriority));
    }

    /**
     * A scheduled executor with a fixed number of threads named "name_#".
     * @param allowCoreThreadTimeOut whether idle threads end and are started again when needed
     */
    public static ScheduledExecutorService newFixedThreadPool(int size, String name, long stackSize, boolean daemon,
            boolean lowPriority, boolean allowCoreThreadTimeOut) {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(size, factory(name, size > 1, stackSize, daemon, lowPriority));
        if (allowCoreThreadTimeOut) {
            executor.setKeepAliveTime(KEEP_ALIVE_MS, TimeUnit.MILLISECONDS);
            executor.allowCoreThreadTimeOut(true);
        }
        return executor;
    }

    /** An executor with one daemon thread that runs the tasks in order. */
    public static ExecutorService newSingleThreadExecutor(String name, long stackSize) {
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                factory(name, false, stackSize, true, false));
    }

    /** An executor that runs the tasks in order on one daemon thread, which ends when idle. */
    public static ExecutorService newZeroOrOneThreadExecutor(String name, long stackSize) {
        return newZeroOrOneThreadExecutor(name, stackSize, KEEP_ALIVE_MS);
    }

    /** An executor that runs the tasks in order on one daemon thread, which ends after keepAliveMs idle. */
    public static ExecutorService newZeroOrOneThreadExecutor(String name, long stackSize, long keepAliveMs) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, keepAliveMs, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                factory(name, false, stackSize, true, false));
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /** A work-stealing pool whose threads are named "prefix_#". */
    public static ExecutorService newWorkStealingPool(String threadNamePrefix, int parallelism) {
        AtomicInteger index = new AtomicInteger();
        return new ForkJoinPool(parallelism, pool -> {
            ForkJoinWorkerThread t = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
            t.setName(threadNamePrefix + "_" + index.incrementAndGet());
            return t;
        }, null, true);
    }

    /** Interrupts every live thread with the given name. */
    public static void interruptThreads(String name) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (name.equals(t.getName())) {
                t.interrupt();
            }
        }
    }

    /** Writes the state and stack of every thread to the log. */
    public static void logThreadStatusInfo(boolean includeLocks) {
        writeThreadStatusInfo(new ThreadInfoWriter() {
            @Override
            public void info(String str) {
                LOG.info("%s", str);
            }

            @Override
            public void warn(String str) {
                LOG.warn("%s", str);
            }

            @Override
            public void error(String str) {
                LOG.error("%s", str);
            }
        }, includeLocks);
    }

    /** Writes the state and stack of every thread, and any deadlocked threads, to the writer. */
    public static void writeThreadStatusInfo(ThreadInfoWriter writer, boolean includeLocks) {
        ThreadMXBean mx = ManagementFactory.getThreadMXBean();
        long[] deadlocked = mx.findDeadlockedThreads();
        if (deadlocked != null) {
            writer.error("Deadlocked threads: " + deadlocked.length);
            for (ThreadInfo info : mx.getThreadInfo(deadlocked, true, true)) {
                writer.error(format(info));
            }
        }
        for (ThreadInfo info : mx.dumpAllThreads(includeLocks && mx.isObjectMonitorUsageSupported(),
                includeLocks && mx.isSynchronizerUsageSupported())) {
            if (info != null) {
                writer.info(format(info));
            }
        }
    }

    private static String format(ThreadInfo info) {
        StringBuilder sb = new StringBuilder();
        sb.append('"').append(info.getThreadName()).append("\" id=").append(info.getThreadId())
                .append(' ').append(info.getThreadState());
        if (info.getLockName() != null) {
            sb.append(" on ").append(info.getLockName());
        }
        if (info.getLockOwnerName() != null) {
            sb.append(" owned by \"").append(info.getLockOwnerName()).append('"');
        }
        for (StackTraceElement e : info.getStackTrace()) {
            sb.append("\n\tat ").append(e);
        }
        return sb.toString();
    }
}
