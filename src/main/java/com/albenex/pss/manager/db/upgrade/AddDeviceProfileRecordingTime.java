/*
 * Sets the default for device_profile max_recording_file_duration_seconds to 15 * 60 = 900
 * seconds, that is fifteen minutes, as a long.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceProfileRecordingTime extends SimpleUpgrader {
	public AddDeviceProfileRecordingTime() {
		super(new DefaultValueSet.DefaultValueEntry("device_profile", "max_recording_file_duration_seconds", 15L * 60L));
	}
}
