/*
 * Produces the burn-in subtitle text for a given instant.
 */
package com.albenex.pss.ivr.recorder;

import java.time.Instant;

public interface RecorderBurninGenerator {
    String getBurninText(Instant time);
}
