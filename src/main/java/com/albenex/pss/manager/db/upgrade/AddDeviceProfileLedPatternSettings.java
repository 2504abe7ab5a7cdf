/*
 * Sets the default for device_profile led_pattern_settings to the JSON of
 * DeviceLedPatternSettings.getDefault(), passed through SqlUtil.sqlString. The value is computed
 * once, when the upgrader is constructed.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.DeviceLedPatternSettings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.util.SqlUtil;

public class AddDeviceProfileLedPatternSettings extends SimpleUpgrader {
	public AddDeviceProfileLedPatternSettings() {
		super(new DefaultValueSet.DefaultValueEntry("device_profile", "led_pattern_settings",
				SqlUtil.sqlString(DeviceLedPatternSettings.getDefault().toJson())));
	}
}
