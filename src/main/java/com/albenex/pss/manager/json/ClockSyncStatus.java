package com.albenex.pss.manager.json;

/**
 * Payload of a clockSyncStatus message: the device's clock synchronisation state. A missing
 * state reads as unknown.
 */
public class ClockSyncStatus
{
    private ClockSyncClientState state;

    /**
     * No-arg constructor kept for reflective JSON construction.
     */
    protected ClockSyncStatus()
    {
    }

    public ClockSyncStatus(ClockSyncClientState state)
    {
        this.state = state;
    }

    public ClockSyncClientState getState()
    {
        return state == null ? ClockSyncClientState.unknown : state;
    }

    @Override
    public String toString()
    {
        return "ClockSyncStatus[" + state + "]";
    }
}
