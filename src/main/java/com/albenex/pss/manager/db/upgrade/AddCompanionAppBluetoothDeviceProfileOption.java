/*
 * Adds companion_app_bluetooth to device_profile, with existing rows defaulting to the Java
 * boolean false.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddCompanionAppBluetoothDeviceProfileOption extends SimpleUpgrader {

	public AddCompanionAppBluetoothDeviceProfileOption() {
		super(new DefaultValueEntry("device_profile", "companion_app_bluetooth", false));
	}
}
