/*
 * Upgrade step that registers a null default for the new incident.signature column. It also names
 * incident among the tables whose constraints and indexes are rebuilt during this upgrade.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddSignatureToIncident extends SimpleUpgrader {
    public AddSignatureToIncident() {
        super(new DefaultValueSet.DefaultValueEntry("incident", "signature", null));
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
