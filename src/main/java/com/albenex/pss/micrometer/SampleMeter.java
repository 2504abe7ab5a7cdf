/*
 * Spring bean whose one method sleeps for a second, carrying @Timed and @Counted with explicit
 * "vmex."-prefixed metric names.
 */
package com.albenex.pss.micrometer;

import io.micrometer.core.annotation.Counted;
import io.micrometer.core.annotation.Timed;

import org.springframework.stereotype.Component;

@Component
@Timed
@Counted
public class SampleMeter {
    @Timed(value = "vmex.sample.timer")
    @Counted(value = "vmex.sample.counter")
    public void testMeter() {
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            // The interruption is rethrown unchecked, so the method needs no throws clause.
            throw new RuntimeException(e);
        }
    }
}
