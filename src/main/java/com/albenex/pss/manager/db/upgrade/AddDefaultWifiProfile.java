/*
 * Registers a null default for settings.default_wifi_profile_id and lists settings among the
 * reconstrained tables.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDefaultWifiProfile extends SimpleUpgrader
{
    public AddDefaultWifiProfile()
    {
        super(new DefaultValueSet.DefaultValueEntry("settings", "default_wifi_profile_id", null));
    }

    @Override
    public String[] getNamesOfReconstrainedTables()
    {
        return namesOfReconstrainedTables("settings");
    }
}
