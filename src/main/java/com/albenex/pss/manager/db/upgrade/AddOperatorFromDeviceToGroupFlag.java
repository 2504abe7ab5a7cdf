/*
 * Schema upgrade adding pss_group.add_operators_from_device with default false, the single default
 * entry this upgrade gives SimpleUpgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddOperatorFromDeviceToGroupFlag extends SimpleUpgrader {

    public AddOperatorFromDeviceToGroupFlag() {
        super(
                new DefaultValueSet.DefaultValueEntry("pss_group", "add_operators_from_device", false)
        );
    }

}
