/*
 * Holds five nullable buzzer and LED switches for the USB camera, filled either from a Profile's
 * normal- and hush-mode camera settings or from fixed defaults, and compares instances by value
 * across all five.
 */
package com.albenex.pss.uifsm;

import java.util.Objects;

public class DeviceUiUsbCameraSettings {
    public Boolean buzzOnPower;
    public Boolean buzzOnButton;
    public Boolean buzzOnStartStopStreaming;
    public Boolean ledOnWhenStreaming;
    public Boolean ledEnabledInHushMode;

    /**
     * Leaves every field null; getDefaults calls it and then fills each field.
     */
    protected DeviceUiUsbCameraSettings() {
    }

    public DeviceUiUsbCameraSettings(Profile profile) {
        // The three buzz flags always match: haptic feedback enabled in either mode switches all
        // of them on, so normal false and hush true gives true for each.
        buzzOnButton = profile.normalMode.xCamera.hapticFeedbackEnabled || profile.hushMode.xCamera.hapticFeedbackEnabled;
        buzzOnPower = profile.normalMode.xCamera.hapticFeedbackEnabled || profile.hushMode.xCamera.hapticFeedbackEnabled;
        buzzOnStartStopStreaming = profile.normalMode.xCamera.hapticFeedbackEnabled || profile.hushMode.xCamera.hapticFeedbackEnabled;

        // Unlike the buzz flags, each LED flag follows one mode only.
        ledOnWhenStreaming = profile.normalMode.xCamera.ledsEnabled;
        ledEnabledInHushMode = profile.hushMode.xCamera.ledsEnabled;
    }

    public static DeviceUiUsbCameraSettings getDefaults() {
        DeviceUiUsbCameraSettings settings = new DeviceUiUsbCameraSettings();

        settings.buzzOnPower = true;
        settings.buzzOnButton = true;
        settings.buzzOnStartStopStreaming = true;

        settings.ledOnWhenStreaming = true;
        settings.ledEnabledInHushMode = false;

        return settings;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeviceUiUsbCameraSettings that = (DeviceUiUsbCameraSettings) o;
        // Objects.equals treats two nulls as equal, so instances with the same unset fields
        // compare equal.
        return Objects.equals(buzzOnPower, that.buzzOnPower)
                && Objects.equals(buzzOnButton, that.buzzOnButton)
                && Objects.equals(buzzOnStartStopStreaming, that.buzzOnStartStopStreaming)
                && Objects.equals(ledOnWhenStreaming, that.ledOnWhenStreaming)
                && Objects.equals(ledEnabledInHushMode, that.ledEnabledInHushMode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(buzzOnPower, buzzOnButton, buzzOnStartStopStreaming, ledOnWhenStreaming, ledEnabledInHushMode);
    }
}
