/*
 * Supplies a default of false for device_profile.hush_mode_alarms_enabled through the
 * SimpleUpgrader constructor, with nothing else overridden.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddHushModeAlarmsEnabledToDeviceProfile extends SimpleUpgrader {
    public AddHushModeAlarmsEnabledToDeviceProfile() {
        super(new DefaultValueEntry("device_profile", "hush_mode_alarms_enabled", false));
    }
}
