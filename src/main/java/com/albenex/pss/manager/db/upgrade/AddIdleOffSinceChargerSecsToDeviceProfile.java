/*
 * Supplies a default of 0 for device_profile.idle_off_since_charger_secs, passed as a Long and
 * counted in seconds.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddIdleOffSinceChargerSecsToDeviceProfile extends SimpleUpgrader {
    public AddIdleOffSinceChargerSecsToDeviceProfile() {
        super(new DefaultValueEntry("device_profile", "idle_off_since_charger_secs", 0L));
    }
}
