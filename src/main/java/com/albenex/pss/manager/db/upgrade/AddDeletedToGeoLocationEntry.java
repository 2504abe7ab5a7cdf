/*
 * Defaults geo_location_entry.deleted to false through SimpleUpgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeletedToGeoLocationEntry extends SimpleUpgrader
{
    public AddDeletedToGeoLocationEntry()
    {
        super(new DefaultValueSet.DefaultValueEntry("geo_location_entry", "deleted", false));
    }
}
