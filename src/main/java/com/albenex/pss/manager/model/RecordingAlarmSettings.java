package com.albenex.pss.manager.model;

import com.albenex.pss.util.JsonTreeTypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;

import java.util.EnumMap;
import java.util.Map;

/**
 * Which alarms (beeps, haptics) a body camera gives while recording and while pre-recording.
 * Stored as JSON in the profile configuration and in device_profile.recording_alarm_settings.
 */
@JsonAdapter(JsonTreeTypeAdapterFactory.class)
public class RecordingAlarmSettings {

	public enum RecordMode {
		RECORD,
		PRERECORD
	}

	public static class RecordingAlarmSetting {
		public boolean beepsEnabled;
		public boolean hapticFeedbackEnabled;

		public RecordingAlarmSetting() {
		}

		public RecordingAlarmSetting(boolean beepsEnabled, boolean hapticFeedbackEnabled) {
			this.beepsEnabled = beepsEnabled;
			this.hapticFeedbackEnabled = hapticFeedbackEnabled;
		}

		public boolean isBeepsEnabled() {
			return beepsEnabled;
		}

		public boolean isHapticFeedbackEnabled() {
			return hapticFeedbackEnabled;
		}
	}

	public Map<RecordMode, RecordingAlarmSetting> modes = new EnumMap<>(RecordMode.class);

	/** The setting for the mode; a mode missing from the stored JSON gets its default. */
	public RecordingAlarmSetting getModeSettings(RecordMode mode) {
		RecordingAlarmSetting setting = modes == null ? null : modes.get(mode);
		return setting != null ? setting : getDefaultRecordingAlarmSettings().modes.get(mode);
	}

	/** Beeps and haptics while recording, nothing while pre-recording. */
	public static RecordingAlarmSettings getDefaultRecordingAlarmSettings() {
		RecordingAlarmSettings s = new RecordingAlarmSettings();
		s.modes.put(RecordMode.RECORD, new RecordingAlarmSetting(true, true));
		s.modes.put(RecordMode.PRERECORD, new RecordingAlarmSetting(false, false));
		return s;
	}

	public String toJson() {
		return MetadataGsonBuilder.createSimpleGson().toJson(this);
	}
}
