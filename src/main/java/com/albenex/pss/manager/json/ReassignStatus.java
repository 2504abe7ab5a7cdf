package com.albenex.pss.manager.json;

/**
 * Payload of a reassignStatus message: whether the device is set up to be reassigned to another
 * operator without docking.
 */
public class ReassignStatus
{
    private boolean enabled;

    /**
     * No-arg constructor kept for reflective JSON construction.
     */
    protected ReassignStatus()
    {
    }

    public ReassignStatus(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    @Override
    public String toString()
    {
        return "ReassignStatus[enabled=" + enabled + "]";
    }
}
