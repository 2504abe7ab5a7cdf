/*
 * Schema upgrade adding device.has_operator_ble_mac with default false, its only default entry for
 * SimpleUpgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddOperatorBleMacInUse extends SimpleUpgrader {

    public AddOperatorBleMacInUse() {
        super(
                new DefaultValueSet.DefaultValueEntry("device", "has_operator_ble_mac", false)
        );
    }

}
