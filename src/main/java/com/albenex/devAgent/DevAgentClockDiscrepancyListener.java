package com.albenex.devAgent;

/**
 * Told the result of measuring the difference between the local clock and the server's.
 */
public interface DevAgentClockDiscrepancyListener {
   /** @param discrepancyMs the server time minus the local time, or null when it could not be measured */
   void clockSyncComplete(Long discrepancyMs);
}
