/*
 * Gives the incident table two null defaults, copy_of_basestation_id and copy_of_signature, and
 * lists incident in getNamesOfReconstrainedTables.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddCopyOfInfoIncident extends SimpleUpgrader
{
    public AddCopyOfInfoIncident()
    {
        super(
            new DefaultValueSet.DefaultValueEntry("incident","copy_of_basestation_id", null),
            new DefaultValueSet.DefaultValueEntry("incident","copy_of_signature", null)            
        );
    }

    @Override
    public String[] getNamesOfReconstrainedTables()
    {
        return namesOfReconstrainedTables("incident");
    }
}
