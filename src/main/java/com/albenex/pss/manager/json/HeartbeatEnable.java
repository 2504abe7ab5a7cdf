/*
 * Carries a heartbeat interval in milliseconds; the protected empty constructor leaves it at zero.
 */
package com.albenex.pss.manager.json;

public class HeartbeatEnable
{
    private long intervalMs;

    protected HeartbeatEnable()
    {
    }

    public HeartbeatEnable(long intervalMs)
    {
        this.intervalMs = intervalMs;
    }

    public long getIntervalMs()
    {
        return intervalMs;
    }
}
