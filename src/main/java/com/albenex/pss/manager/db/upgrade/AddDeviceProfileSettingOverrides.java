/*
 * Sets the default for device_profile setting_overrides to '', the SQL empty-string literal with
 * its quotes inside the Java string.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceProfileSettingOverrides extends SimpleUpgrader {
	public AddDeviceProfileSettingOverrides() {
		super(new DefaultValueSet.DefaultValueEntry("device_profile", "setting_overrides", "''"));
	}
}
