/*
 * Upgrade step that gives settings.enable_device_groups a single default, the value returned by
 * D._false(), through the SimpleUpgrader constructor.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddEnableDeviceGroupsToSettings extends SimpleUpgrader {
    public AddEnableDeviceGroupsToSettings() {
        super(new DefaultValueSet.DefaultValueEntry("settings",
                "enable_device_groups", D._false()));
    }
}
