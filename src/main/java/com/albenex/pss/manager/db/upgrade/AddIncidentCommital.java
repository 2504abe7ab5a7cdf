/*
 * Supplies two defaults of false: incident.committed, and the incident_committal_enabled flag in
 * settings.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddIncidentCommital extends SimpleUpgrader {
    public AddIncidentCommital() {
        super(new DefaultValueEntry("incident", "committed", false), new DefaultValueEntry("settings", "incident_committal_enabled", false));
    }
}
