/*
 * Gives temporary_access_url.incident_id a null default and lists temporary_access_url as
 * reconstrained, so its constraints are handled by this upgrade.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddIncidentAnonShare extends SimpleUpgrader {
    public AddIncidentAnonShare() {
        super(new DefaultValueEntry("temporary_access_url", "incident_id", null));
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables("temporary_access_url");
    }
}
