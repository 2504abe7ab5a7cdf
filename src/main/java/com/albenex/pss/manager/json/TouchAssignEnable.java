package com.albenex.pss.manager.json;

/**
 * Payload of a touchAssignEnable message: switches touch assignment on or off on the device, and
 * whether the device gives the wearer feedback (such as a vibration) when a touch assigns it.
 */
public class TouchAssignEnable
{
    private boolean enable;
    private boolean feedback;

    /**
     * No-arg constructor kept for reflective JSON construction.
     */
    protected TouchAssignEnable()
    {
    }

    public TouchAssignEnable(boolean enable, boolean feedback)
    {
        this.enable = enable;
        this.feedback = feedback;
    }

    public boolean isEnable()
    {
        return enable;
    }

    public boolean isFeedback()
    {
        return feedback;
    }

    @Override
    public String toString()
    {
        return "TouchAssignEnable[enable=" + enable + ", feedback=" + feedback + "]";
    }
}
