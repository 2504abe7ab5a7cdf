/*
 * Registers one device_profile entry, record_audio, with the Boolean value true, through the
 * SimpleUpgrader constructor.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddRecordAudioOptionToDeviceProfile extends SimpleUpgrader {
	public AddRecordAudioOptionToDeviceProfile() {
		super(
			new DefaultValueEntry("device_profile", "record_audio", true)
		);
	}
}
