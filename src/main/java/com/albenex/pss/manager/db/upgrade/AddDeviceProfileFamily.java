/*
 * Schema upgrade adding device_profile.family, with existing profiles defaulting to the VB ordinal
 * of DeviceProfileFamily.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceProfileFamily extends SimpleUpgrader {

	public AddDeviceProfileFamily() {
		super(
			new DefaultValueSet.DefaultValueEntry("device_profile", "family", DeviceProfileFamily.VB.ordinal())
		);
	}

}
