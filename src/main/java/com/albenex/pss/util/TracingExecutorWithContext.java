package com.albenex.pss.util;

import java.util.concurrent.Executor;

/**
 * A {@link TracingExecutor} that can give views of itself: one whose tasks run with a context
 * (added to the thread name), and a plain Executor whose tasks all have one reason.
 */
public interface TracingExecutorWithContext extends TracingExecutor {

    TracingExecutor withContext(String context);

    Executor withReason(String reason);
}
