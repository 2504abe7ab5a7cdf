package com.albenex.pss.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class AccessThrottleTest {

    /** A caller that holds a ticket is running, not waiting, so it does not fill the waiting queue. */
    @Test
    void runningHoldersDoNotFillTheQueue() throws Exception {
        AccessThrottle throttle = new AccessThrottle(2, 10, 1);
        try (AccessThrottle.ThrottleTicket first = throttle.getThrottleTicket();
             AccessThrottle.ThrottleTicket second = throttle.getThrottleTicket()) {
            assertTrue(first.acquire());
            assertTrue(second.acquire());
        }
    }
}
