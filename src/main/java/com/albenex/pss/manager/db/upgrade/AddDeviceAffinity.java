/*
 * Registers null defaults for two device affinity columns and two shift settings, and lists device
 * as reconstrained.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceAffinity extends SimpleUpgrader
{
    public AddDeviceAffinity()
    {
        // max_shift_time_minutes defaults to 720 minutes, which is 12 hours;
        // shift_long_field_trips starts false.
        super
        (
            new DefaultValueSet.DefaultValueEntry("device", "user_affinity_id", null),
            new DefaultValueSet.DefaultValueEntry("device", "user_affinity_start_time", null),
            new DefaultValueSet.DefaultValueEntry("settings", "shift_long_field_trips", false),
            new DefaultValueSet.DefaultValueEntry("settings", "max_shift_time_minutes", 720L)
        );
    }

    @Override
    public String[] getNamesOfReconstrainedTables()
    {        
        return namesOfReconstrainedTables("device");
    }

}
