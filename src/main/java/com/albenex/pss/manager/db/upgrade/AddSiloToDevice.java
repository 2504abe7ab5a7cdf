/*
 * Registers a null default for device.silo_id and names device among the tables whose constraints
 * are rebuilt during this upgrade.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddSiloToDevice extends SimpleUpgrader {
    public AddSiloToDevice() {
        super(new DefaultValueSet.DefaultValueEntry("device", "silo_id", null));
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables("device");
    }
}
