/*
 * Registers a null default for computer_analysis_job.incident_id and lists computer_analysis_job
 * in getNamesOfReconstrainedTables.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddComputerAnalysisIncidentRef extends SimpleUpgrader
{
    public AddComputerAnalysisIncidentRef()
    {
        super(
                new DefaultValueSet.DefaultValueEntry("computer_analysis_job","incident_id", null)
        );
    }

    @Override
    public String[] getNamesOfReconstrainedTables()
    {
        return namesOfReconstrainedTables("computer_analysis_job");
    }
}
