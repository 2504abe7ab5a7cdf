package com.albenex.pss.manager.util;

import java.util.concurrent.CountDownLatch;

/**
 * A count-down latch that can also be released early by a shutdown, after which waiters can
 * tell that it was shut down rather than counted down.
 */
public class CountDownLatchWithShutdown extends CountDownLatch {

    private volatile boolean shutdown;

    public CountDownLatchWithShutdown(int count) {
        super(count);
    }

    /** Releases every waiter at once and marks the latch as shut down. */
    public void shutdown() {
        shutdown = true;
        while (getCount() > 0) {
            countDown();
        }
    }

    public boolean hasShutdown() {
        return shutdown;
    }
}
