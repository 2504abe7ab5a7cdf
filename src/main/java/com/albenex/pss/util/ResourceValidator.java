package com.albenex.pss.util;

import java.time.Instant;

import jakarta.ws.rs.BadRequestException;

/**
 * Checks of values given to the web API.
 */
public class ResourceValidator {

    /** Rejects (400) a range whose start is after its end; either bound may be missing. */
    public static void validDateRangeOrThrow(Instant start, Instant end) {
        if (start != null && end != null && start.isAfter(end)) {
            throw new BadRequestException("The start of the date range is after its end");
        }
    }
}
