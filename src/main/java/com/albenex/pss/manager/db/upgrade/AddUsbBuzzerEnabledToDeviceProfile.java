/*
 * Adds device_profile.usb_buzzer_enabled with default true, so existing device profiles start with
 * it enabled.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddUsbBuzzerEnabledToDeviceProfile extends SimpleUpgrader {
    public AddUsbBuzzerEnabledToDeviceProfile() {
        super(new DefaultValueSet.DefaultValueEntry("device_profile", "usb_buzzer_enabled", true));
    }
}
