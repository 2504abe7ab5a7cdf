/*
 * Schema upgrader that registers false as the default for settings.unassigned_recording_enabled.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddUnassignedRecordingToSettings extends SimpleUpgrader {

	public AddUnassignedRecordingToSettings() {
		super(new DefaultValueSet.DefaultValueEntry("settings", "unassigned_recording_enabled", false));
	}

}
