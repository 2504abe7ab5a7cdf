/*
 * Adds device_profile.suspend_led_enabled with default true, so existing device profiles start
 * with the option switched on.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddSuspendLedEnabledToDeviceProfile extends SimpleUpgrader {
    public AddSuspendLedEnabledToDeviceProfile() {
        super(new DefaultValueSet.DefaultValueEntry("device_profile", "suspend_led_enabled", true));
    }
}
