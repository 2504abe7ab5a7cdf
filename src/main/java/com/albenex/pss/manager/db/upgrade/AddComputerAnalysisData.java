/*
 * Gives computer_analysis_job.analysis_result a null default, lists computer_analysis_data as an
 * added object, names computer_analysis_job as reconstrained, and changes the rename answer for
 * one column of that table.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Table;

public class AddComputerAnalysisData extends SimpleUpgrader
{
    public AddComputerAnalysisData()
    {
        super(
            new DefaultValueSet.DefaultValueEntry("computer_analysis_job","analysis_result", null)
        );
    }

    @Override
    public String[] getNamesOfAddedObjects()
    {
        return namesOfAddedObjects(
                "computer_analysis_data"
        );
    }

    @Override
    public String[] getNamesOfReconstrainedTables()
    {
        return super.namesOfReconstrainedTables(
                "computer_analysis_job"
        );
    }

    /**
     * Returns null for computer_analysis_job.analysis_data instead of the inherited answer. Every
     * other table and column pair still goes to the superclass, so this override affects only that
     * one column.
     */
    @Override
    public String getRenamedColumnName(Table t, Column c)
    {
        if (c.namesMatch(t, "computer_analysis_job", "analysis_data"))
            return null;

        return super.getRenamedColumnName(t, c);
    }
}
