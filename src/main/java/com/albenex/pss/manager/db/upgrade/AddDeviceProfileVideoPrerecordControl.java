/*
 * Registers true as the default for device_profile prerecord_video, so the value is on unless
 * changed.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceProfileVideoPrerecordControl extends SimpleUpgrader {
	public AddDeviceProfileVideoPrerecordControl() {
		super(new DefaultValueSet.DefaultValueEntry("device_profile", "prerecord_video", true));
	}
}
