package com.albenex.pss.uifsm;

import com.albenex.pss.uifsm.definitions.DeviceUiLayout;

/**
 * The device profile settings a user interface state machine is built from: the device's UI
 * layout, whether it has audio output, and the settings of its normal and hush modes.
 */
public class Profile {
    /** The settings of one mode (normal or hush). */
    public static class ModeSettings {
        public XCameraSettings xCamera = new XCameraSettings();
    }

    /** The settings of an attached USB camera in one mode. */
    public static class XCameraSettings {
        public boolean hapticFeedbackEnabled;
        public boolean ledsEnabled;
    }

    public DeviceUiLayout layout;
    public boolean audioOutput;
    public ModeSettings normalMode = new ModeSettings();
    public ModeSettings hushMode = new ModeSettings();

    public boolean audioOutputAvailable() {
        return audioOutput;
    }
}
