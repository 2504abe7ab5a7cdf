package com.albenex.pss.uifsm.definitions;

/**
 * How a device's LEDs show recording, when its LEDs are not muted and when they are.
 */
public class RecordingSettings {
    public LedSettings unmuted;
    public LedSettings muted;
}
