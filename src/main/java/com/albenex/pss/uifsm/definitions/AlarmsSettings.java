package com.albenex.pss.uifsm.definitions;

/**
 * Alarm settings of a device's user interface.
 */
public class AlarmsSettings {
    /** Whether an alarm sounds and whether it vibrates. */
    public static class AlarmSettings {
        public boolean audio;
        public boolean haptics;
    }
}
