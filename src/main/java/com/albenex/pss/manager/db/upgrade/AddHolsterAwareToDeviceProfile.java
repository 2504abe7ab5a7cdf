/*
 * Supplies a default of 0 for device_profile.ya_holster_aware_count, passed as a Long rather than
 * an int.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddHolsterAwareToDeviceProfile extends SimpleUpgrader {
    public AddHolsterAwareToDeviceProfile() {
        super(new DefaultValueEntry("device_profile", "ya_holster_aware_count", 0L));
    }
}
