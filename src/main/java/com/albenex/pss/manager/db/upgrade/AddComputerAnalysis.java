/*
 * Pairs a null default for settings.computer_analysis_settings with two added schema objects,
 * computer_analysis_job and computer_analysis_job_video_file, which getNamesOfAddedObjects
 * reports.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddComputerAnalysis extends SimpleUpgrader
{
    public AddComputerAnalysis()
    {
        super(
            new DefaultValueSet.DefaultValueEntry("settings","computer_analysis_settings", null)
        );
    }

    @Override
    public String[] getNamesOfAddedObjects()
    {
        return namesOfAddedObjects(
                "computer_analysis_job",
                "computer_analysis_job_video_file"
        );
    }
}
