package com.albenex.pss.util;

import com.albenex.pss.manager.util.OsUtil;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PssThreadUtil {
    /**
     * On 32-bit hosts, thread stacks shrink to 16 KiB to save memory; 64-bit hosts get 256 KiB.
     */
    private static final long SMALL_STACK_SIZE_32BIT = 16 * 1024;

    private static final long SMALL_STACK_SIZE_64BIT = 256 * 1024;

    public static final long DISCOVERY_STACK_SIZE = 256 * 1024;

    /**
     * This is mutable and public, so a later change affects only executors created after it; the
     * static block logs only the value chosen at class load.
     */
    public static long SMALL_STACK_SIZE = OsUtil.IS_ARCH_64 ? SMALL_STACK_SIZE_64BIT : SMALL_STACK_SIZE_32BIT;

    private static final Log LOG = Log.makeLog();

    static {
        LOG.info("Processor arch = %s; small stack size = %s", OsUtil.IS_ARCH_64 ? "64" : "32", SMALL_STACK_SIZE);
    }

    /**
     * Create a new single-threaded timeout executor service.
     * We save memory when running multiple executors by aggressively reducing the stack size to the minimum possible.
     */
    public static ScheduledExecutorService newTimeoutExecutor(String threadName) {
        return ThreadUtil.newSingleThreadScheduledExecutor(threadName, PssThreadUtil.SMALL_STACK_SIZE, true, false);
    }

    /**
     * Create a new Netty NioEventLoopGroup with the default number of threads (0) without setting thread
     * stack sizes.
     */
    public static NioEventLoopGroup newNioEventLoopGroup(String threadName) {
        return newNioEventLoopGroup(0, threadName);
    }

    /**
     * Create a new Netty NioEventLoopGroup with the specified number of threads, threads named
     * <code>threadName</code>[_#], without setting thread stack sizes.
     */
    @SuppressWarnings("SameParameterValue")
    public static NioEventLoopGroup newNioEventLoopGroup(int nThreads, String threadName) {
        // The index suffix is only added when the pool can hold more than one thread; 0 counts as
        // many because Netty then picks its default thread count.
        ThreadUtil.PoolThreadNamer poolThreadNamer = new ThreadUtil.PoolThreadNamer(threadName, nThreads == 0 || nThreads > 1);
        // A stack size of 0L leaves the JVM default, so event loop threads are not shrunk like
        // timeout executors.
        ThreadUtil.NamedThreadFactory poolThreadFactory = new ThreadUtil.NamedThreadFactory(poolThreadNamer, false, 0L);
        return new NioEventLoopGroup(nThreads, poolThreadFactory);
    }

    /**
     * Creates a work-stealing thread pool using the provided parallelism and thread names.
     */
    @SuppressWarnings("SameParameterValue")
    public static ExecutorService newWorkStealingPool (int parallelism, String threadNamePrefix) {
        return ThreadUtil.newWorkStealingPool(threadNamePrefix, parallelism);
    }

    /** A work-stealing thread pool with the given parallelism and threads named "worker_#". */
    public static ExecutorService newWorkStealingPool(int parallelism) {
        return newWorkStealingPool(parallelism, "worker");
    }

    public static void shutdownGracefully(EventLoopGroup executor) {
        shutdownGracefully(executor, 1, 5, TimeUnit.SECONDS);
    }

    @SuppressWarnings("SameParameterValue")
    public static void shutdownGracefully(EventLoopGroup executor, int quietPeriod, int timeout, TimeUnit timeUnit) {
        try {
            // The wait is timeout + 5 and always counts in seconds, whatever timeUnit is passed;
            // with the default of 5 seconds it waits up to 10 seconds.
            boolean outcome = executor.shutdownGracefully(quietPeriod, timeout, timeUnit).await(timeout + 5, TimeUnit.SECONDS);
            if (!outcome) {
                LOG.warn("Executor did not shut down within the timeout");
            }
        } catch (InterruptedException e) {
            // This message names LiveStreamManager even though any group can be passed here.
            LOG.warn("Interrupted while shutting down LiveStreamManager executor");
            Thread.currentThread().interrupt();
        }
    }

}
