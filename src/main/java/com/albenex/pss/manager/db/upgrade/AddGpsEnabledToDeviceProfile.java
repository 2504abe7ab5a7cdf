/*
 * Supplies a default of false for the gps_enabled column of device_profile through the
 * SimpleUpgrader constructor.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddGpsEnabledToDeviceProfile extends SimpleUpgrader {
    public AddGpsEnabledToDeviceProfile() {
        super(new DefaultValueEntry("device_profile", "gps_enabled", false));
    }
}
