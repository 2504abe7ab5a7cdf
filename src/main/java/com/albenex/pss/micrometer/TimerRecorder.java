/*
 * Timing handle whose close declares no IOException, so try-with-resources needs no catch.
 */
package com.albenex.pss.micrometer;

import java.io.Closeable;

public interface TimerRecorder extends Closeable {
    @Override
    void close();
}
