package com.albenex.pss.util.http;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.thread.Scheduler;

/**
 * A Jetty scheduler that runs its tasks on a given executor, so that an HTTP client's timeouts
 * share the threads of its requests. The executor belongs to the caller and is not shut down.
 */
public class ConfigurableScheduler extends AbstractLifeCycle implements Scheduler {

    private final ScheduledExecutorService executor;

    public ConfigurableScheduler(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public Task schedule(Runnable task, long delay, TimeUnit units) {
        ScheduledFuture<?> future = executor.schedule(task, delay, units);
        return () -> future.cancel(false);
    }
}
