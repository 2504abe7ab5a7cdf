/*
 * Supplies a device_profile front_leds_enabled default passed as the string "false" rather than a
 * boolean value.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddFrontLedsToDeviceProfile extends SimpleUpgrader {
    public AddFrontLedsToDeviceProfile() {
        super(new DefaultValueEntry("device_profile", "front_leds_enabled", "false"));
    }
}
