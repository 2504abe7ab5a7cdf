/*
 * Registers one recorder_profile entry, recording_sound_secs, with the Long value 0, through the
 * SimpleUpgrader constructor.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddRecordingSoundSecsRecorderProfileSetting extends SimpleUpgrader {

	public AddRecordingSoundSecsRecorderProfileSetting() {
		super(
			new DefaultValueEntry("recorder_profile", "recording_sound_secs", 0L)
		);
	}
}
