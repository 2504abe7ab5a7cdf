/*
 * Registers one device_profile entry, prerecord_led_enabled, with the Boolean value true, through
 * the SimpleUpgrader constructor.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddPrerecordLedEnabledToDeviceProfile extends SimpleUpgrader {

	public AddPrerecordLedEnabledToDeviceProfile() {
		super(
			new DefaultValueEntry("device_profile", "prerecord_led_enabled", true)
		);
	}
}
