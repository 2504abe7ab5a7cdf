/*
 * Defaults settings.default_dvd_format to 0 as a long and inherits everything else.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDefaultDvdFormatSetting extends SimpleUpgrader
{
    public AddDefaultDvdFormatSetting()
    {
        super(new DefaultValueSet.DefaultValueEntry("settings","default_dvd_format",0L));
    }
}
