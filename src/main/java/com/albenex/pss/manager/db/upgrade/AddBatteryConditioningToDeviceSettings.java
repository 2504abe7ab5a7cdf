/*
 * Adds partial_charge_battery to settings, with the default for existing rows supplied by
 * D._false().
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddBatteryConditioningToDeviceSettings extends SimpleUpgrader {

	public AddBatteryConditioningToDeviceSettings() {
		super( new DefaultValueEntry( "settings", "partial_charge_battery", D._false() ) );
	}
}
