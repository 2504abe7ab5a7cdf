/*
 * Gives three dock_controller columns their defaults: use_default_device_settings is true,
 * touch_assign_full_battery_required is false, and touch_assign_min_charge_time_minutes is 0. The
 * minutes value is a long, 0L.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDockControllerDeviceSettings extends SimpleUpgrader {
	public AddDockControllerDeviceSettings() {
		super(new DefaultValueSet.DefaultValueEntry("dock_controller", "use_default_device_settings", true),
				new DefaultValueSet.DefaultValueEntry("dock_controller", "touch_assign_full_battery_required", false),
				new DefaultValueSet.DefaultValueEntry("dock_controller", "touch_assign_min_charge_time_minutes", 0L)
			  );
	}
}
