/*
 * Adds two settings: touch_assign_full_battery_required, defaulting to "true", and
 * touch_assign_min_charge_time_minutes, defaulting to "180", which is three hours.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddTouchAssignSettings extends SimpleUpgrader {
    public AddTouchAssignSettings() {
        super(new DefaultValueSet.DefaultValueEntry("settings", "touch_assign_full_battery_required", "true"),
                new DefaultValueSet.DefaultValueEntry("settings", "touch_assign_min_charge_time_minutes", "180"));
    }
}
