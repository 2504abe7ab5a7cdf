package com.albenex.pss.manager.model;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;

/**
 * The front LED pattern a body camera shows while recording, when the profile customises it.
 * Stored as JSON in the profile configuration and in device_profile.led_pattern_settings.
 */
public class DeviceLedPatternSettings {

	public enum RecordLedPattern {
		SOLID_RED,
		SOLID_GREEN,
		BLINKING_RED
	}

	public boolean customiseLedPatternEnabled;
	public RecordLedPattern recordLedPattern = RecordLedPattern.SOLID_RED;

	/** Not customised, solid red while recording. */
	public static DeviceLedPatternSettings getDefault() {
		return new DeviceLedPatternSettings();
	}

	public String toJson() {
		return MetadataGsonBuilder.createSimpleGson().toJson(this);
	}
}
