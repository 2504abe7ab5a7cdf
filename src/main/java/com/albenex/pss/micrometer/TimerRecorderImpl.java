/*
 * Starts timing when it is constructed. On close it stops the sample against the timer registered
 * under the given name, which records the elapsed time.
 */
package com.albenex.pss.micrometer;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

public class TimerRecorderImpl implements TimerRecorder {
    private final MeterRegistry meterRegistry;
    private final String meterName;
    private final Timer.Sample sample;

    public TimerRecorderImpl(MeterRegistry meterRegistry, String meterName) {
        this.meterRegistry = meterRegistry;
        this.meterName = meterName;
        sample = Timer.start(meterRegistry);
    }

    @Override
    public void close() {
        // The timer is looked up by name only at close, with no tags.
        sample.stop(meterRegistry.timer(meterName));
    }
}
