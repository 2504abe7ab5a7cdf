/*
 * Supplies a logger, a message formatter and new spans for one trace.
 */
package com.albenex.pss.micrometer;

import com.albenex.pss.util.Log;

public interface TraceRecorder {
    Log log();
    String format(String msg);
    TraceSpan startSpan(String name);
}
