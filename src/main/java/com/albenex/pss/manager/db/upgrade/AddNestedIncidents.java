/*
 * Schema upgrade adding incident.pi_idx and incident.parent_incident_id, both with null defaults.
 * It names incident as both a reconstrained and a reindexed table.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddNestedIncidents extends SimpleUpgrader {

    public AddNestedIncidents() {
        super(
                new DefaultValueSet.DefaultValueEntry("incident", "pi_idx", null),
                new DefaultValueSet.DefaultValueEntry("incident", "parent_incident_id", null)
        );
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables("incident");
    }

    @Override
    public String[] getNamesOfReindexedTables() {
        return namesOfReindexedTables("incident");
    }
}
