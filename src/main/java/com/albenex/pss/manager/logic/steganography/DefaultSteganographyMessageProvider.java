package com.albenex.pss.manager.logic.steganography;

import java.time.Clock;
import java.time.Instant;

/**
 * The standard hidden message: who received which object, and when. The parts are joined with
 * '|' as objectId|username|time, the time in ISO-8601 UTC (the code names no format; this one
 * reads back unambiguously).
 */
public class DefaultSteganographyMessageProvider implements SteganographyMessageProvider {

    private final Clock clock;

    public DefaultSteganographyMessageProvider(Clock clock) {
        this.clock = clock;
    }

    @Override
    public String execute(String steganographyObjectId, String currentUsername) {
        return steganographyObjectId + "|" + currentUsername + "|" + Instant.now(clock);
    }
}
