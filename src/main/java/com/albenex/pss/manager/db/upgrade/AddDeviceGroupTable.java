/*
 * Upgrade step for device groups: it declares device_group as an added object, gives null defaults
 * to device.device_group_id and settings.default_device_group_id, and marks both tables that gain
 * a column for reconstraining.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceGroupTable extends SimpleUpgrader {
    public AddDeviceGroupTable() {
        super(new DefaultValueSet.DefaultValueEntry("device",
                        "device_group_id", null),
                new DefaultValueSet.DefaultValueEntry("settings",
                        "default_device_group_id", null));
    }

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("device_group");
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables("device", "settings");
    }
}
