/*
 * Upgrade step adding bearing and speed columns to geo_location_entry, both defaulting to null so
 * earlier fixes carry no velocity data.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddVelocityToGeoFixes extends SimpleUpgrader {
    public AddVelocityToGeoFixes() {
        super(
                new DefaultValueSet.DefaultValueEntry("geo_location_entry", "bearing", null),
                new DefaultValueSet.DefaultValueEntry("geo_location_entry", "speed", null)

        );
    }
}
