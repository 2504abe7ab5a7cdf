/*
 * Registers null defaults for the location_lat and location_lng columns on incident, leaving
 * existing incidents without coordinates.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddIncidentLocation extends SimpleUpgrader {
    public AddIncidentLocation() {
        super(
            new DefaultValueSet.DefaultValueEntry("incident", "location_lat", null),
            new DefaultValueSet.DefaultValueEntry("incident", "location_lng", null)
        );
    }
}
