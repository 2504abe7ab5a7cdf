/*
 * Sets the default for device_profile idle_behaviour to the STANDBY ordinal, so reordering
 * DeviceProfileIdleBehaviour would change which behaviour that number means.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.DeviceProfileIdleBehaviour;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceProfileIdleBehaviour extends SimpleUpgrader {
	public AddDeviceProfileIdleBehaviour() {
		super(new DefaultValueSet.DefaultValueEntry("device_profile", "idle_behaviour", DeviceProfileIdleBehaviour.STANDBY.ordinal()));
	}
}
