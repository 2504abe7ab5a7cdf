package com.albenex.pss.ivr.recorder.prerecord;

/**
 * Lets a receiver that is draining wait for its remaining frames. The receiver calls drainWait
 * while holding its own monitor and is woken by notifyAll on that monitor, or by the timeout.
 */
class DrainBlocker {

    void drainWait(Object monitor, int timeoutMs) throws InterruptedException {
        monitor.wait(timeoutMs);
    }
}
