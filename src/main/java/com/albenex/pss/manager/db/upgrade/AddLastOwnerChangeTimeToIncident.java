/*
 * Registers null as the default for the last_owner_change_time column on incident, leaving
 * existing incidents without one.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddLastOwnerChangeTimeToIncident extends SimpleUpgrader {
    public AddLastOwnerChangeTimeToIncident() {
        super(new DefaultValueSet.DefaultValueEntry("incident", "last_owner_change_time", null));
    }
}
