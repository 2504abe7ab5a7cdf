package com.albenex.pss.uifsm.definitions;

/**
 * How a device signals that it is live streaming during normal operation.
 */
public class LiveStreamingSettings {
    public AlarmsSettings.AlarmSettings duringNormal;
}
