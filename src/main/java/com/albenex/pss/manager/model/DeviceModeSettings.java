package com.albenex.pss.manager.model;

import com.albenex.pss.util.JsonTreeTypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;

import java.util.EnumMap;
import java.util.Map;

/**
 * Per-mode feedback settings of a device profile (which sounds, haptics and LEDs a body camera
 * uses in normal, hush and live streaming mode). Stored as JSON in the profile configuration and
 * in device_profile.device_mode_settings.
 */
@JsonAdapter(JsonTreeTypeAdapterFactory.class)
public class DeviceModeSettings {

	public enum DeviceModeType {
		NORMAL,
		HUSH,
		LIVE_STREAMING
	}

	public static class DeviceModeSetting {
		public boolean soundsEnabled;
		public boolean hapticFeedbackEnabled;
		public boolean ledsEnabled;
		/** Haptics on the X-series (V100/V200 style) devices. */
		public boolean xSeriesHapticFeedbackEnabled;
		/** LEDs on the X-series (V100/V200 style) devices. */
		public boolean xSeriesLedsEnabled;

		public DeviceModeSetting() {
		}

		public DeviceModeSetting(boolean soundsEnabled, boolean hapticFeedbackEnabled, boolean ledsEnabled) {
			this.soundsEnabled = soundsEnabled;
			this.hapticFeedbackEnabled = hapticFeedbackEnabled;
			this.ledsEnabled = ledsEnabled;
			this.xSeriesHapticFeedbackEnabled = hapticFeedbackEnabled;
			this.xSeriesLedsEnabled = ledsEnabled;
		}

		public boolean isSoundsEnabled() {
			return soundsEnabled;
		}

		/** The device's sounds (beeps); older output writers call them beeps. */
		public boolean isBeepsEnabled() {
			return soundsEnabled;
		}

		public boolean isHapticFeedbackEnabled() {
			return hapticFeedbackEnabled;
		}

		public boolean isLedsEnabled() {
			return ledsEnabled;
		}

		DeviceModeSetting copy() {
			DeviceModeSetting c = new DeviceModeSetting(soundsEnabled, hapticFeedbackEnabled, ledsEnabled);
			c.xSeriesHapticFeedbackEnabled = xSeriesHapticFeedbackEnabled;
			c.xSeriesLedsEnabled = xSeriesLedsEnabled;
			return c;
		}
	}

	public Map<DeviceModeType, DeviceModeSetting> modes = new EnumMap<>(DeviceModeType.class);

	public DeviceModeSetting getModeSettings(DeviceModeType type) {
		return modes == null ? null : modes.get(type);
	}

	/**
	 * Normal mode: everything on. Hush mode: haptics only. Live streaming: haptics only.
	 */
	public static DeviceModeSettings getDefaultDeviceModeSettings() {
		DeviceModeSettings s = new DeviceModeSettings();
		s.modes.put(DeviceModeType.NORMAL, new DeviceModeSetting(true, true, true));
		s.modes.put(DeviceModeType.HUSH, new DeviceModeSetting(false, true, false));
		s.modes.put(DeviceModeType.LIVE_STREAMING, new DeviceModeSetting(false, true, false));
		return s;
	}

	/**
	 * A copy holding every mode: modes missing from the given settings (or all of them, for null)
	 * take their default.
	 */
	public static DeviceModeSettings sanitize(DeviceModeSettings settings) {
		DeviceModeSettings defaults = getDefaultDeviceModeSettings();
		DeviceModeSettings result = new DeviceModeSettings();
		for (DeviceModeType type : DeviceModeType.values()) {
			DeviceModeSetting setting = settings == null ? null : settings.getModeSettings(type);
			result.modes.put(type, setting != null ? setting.copy() : defaults.getModeSettings(type));
		}
		return result;
	}

	public String toJson() {
		return MetadataGsonBuilder.createSimpleGson().toJson(this);
	}
}
