/*
 * Upgrade step giving device.last_assigned_operator_id a null default and marking device for
 * reconstraining, as AddDeviceGroupTable does for its own device column.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddLastAssignedOperatorIdToDevice extends SimpleUpgrader {
    public AddLastAssignedOperatorIdToDevice() {
        super(
                new DefaultValueSet.DefaultValueEntry("device", "last_assigned_operator_id", null)
        );
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables("device");
    }
}
