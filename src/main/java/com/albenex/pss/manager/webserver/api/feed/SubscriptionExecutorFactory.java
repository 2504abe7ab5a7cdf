package com.albenex.pss.manager.webserver.api.feed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the executor that feed subscriptions run their searches on, with at most the configured
 * number of searches running at once (feed.subscription.auditLogMaximumConcurrent); further work
 * waits in a queue.
 */
public class SubscriptionExecutorFactory {

    private final int maximumConcurrent;

    public SubscriptionExecutorFactory(int maximumConcurrent) {
        this.maximumConcurrent = Math.max(1, maximumConcurrent);
    }

    /**
     * A new executor with daemon threads named feed-subscription-N; idle threads end after a minute.
     */
    public ExecutorService createExecutorService() {
        AtomicInteger count = new AtomicInteger();
        ThreadFactory threadFactory = r -> {
            Thread thread = new Thread(r, "feed-subscription-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        ThreadPoolExecutor executor = new ThreadPoolExecutor(maximumConcurrent, maximumConcurrent, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), threadFactory);
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
