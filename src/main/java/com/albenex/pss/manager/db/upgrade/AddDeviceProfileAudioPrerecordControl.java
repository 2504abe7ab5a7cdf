/*
 * Schema upgrade adding device_profile.prerecord_audio, with existing profiles defaulting to true.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceProfileAudioPrerecordControl extends SimpleUpgrader {

	public AddDeviceProfileAudioPrerecordControl() {
		super(
			new DefaultValueSet.DefaultValueEntry("device_profile", "prerecord_audio", true)
		);
	}

}
