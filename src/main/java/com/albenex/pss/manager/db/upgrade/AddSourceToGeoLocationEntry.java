/*
 * Sets the default of geo_location_entry.source to the ordinal of GeoLocationSource.USER, so
 * reordering that enum changes the stored default.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddSourceToGeoLocationEntry extends SimpleUpgrader {
    public AddSourceToGeoLocationEntry() {
        super(new DefaultValueSet.DefaultValueEntry("geo_location_entry", "source", GeoFixEntry.GeoLocationSource.USER.ordinal()));
    }
}
