package com.albenex.pss.uifsm.actions;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.definitions.TimeBase;

/**
 * Starts the state machine's timer, which raises a TIMEOUT event when it runs out.
 */
public class StartTimerAction implements Action {
    public final int duration;
    public final TimeBase timeBase;

    private StartTimerAction(int duration, TimeBase timeBase) {
        this.duration = duration;
        this.timeBase = timeBase;
    }

    /** A timer of the given length for a device with the given profile. */
    public static StartTimerAction getAction(int duration, TimeBase timeBase, Profile profile) {
        return new StartTimerAction(duration, timeBase);
    }
}
