package com.albenex.pss.manager.export;

/**
 * A task that can be told to stop early (e.g. by killing its external process) when its export
 * is cancelled.
 */
public interface InterruptibleTask {

    void interrupt();
}
