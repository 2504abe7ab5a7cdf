/*
 * Holds one millisecond timestamp, which only reflection or subclasses can set.
 */
package com.albenex.pss.manager.json;

public class Heartbeat
{
    private long msTimestamp;

    protected Heartbeat()
    {
    }

    public long getMsTimestamp()
    {
        return msTimestamp;
    }
}
