/*
 * Schema upgrader adding two settings defaults: the missing-device threshold is enabled, with a
 * threshold in hours.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddMissingDeviceThresholdSettings extends SimpleUpgrader {

	public AddMissingDeviceThresholdSettings() {
		super(
				new DefaultValueSet.DefaultValueEntry("settings", "missing_device_threshold_enabled", true),
				new DefaultValueSet.DefaultValueEntry("settings", "missing_device_threshold_hours", 2160L));
	}

}
