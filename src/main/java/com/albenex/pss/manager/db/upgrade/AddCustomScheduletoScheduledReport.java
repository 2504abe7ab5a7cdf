/*
 * Registers a null default for scheduled_report.custom_report_schedule and lists scheduled_report
 * in getNamesOfReconstrainedTables.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddCustomScheduletoScheduledReport extends SimpleUpgrader
{
    public AddCustomScheduletoScheduledReport()
    {
        super(new DefaultValueSet.DefaultValueEntry("scheduled_report", "custom_report_schedule", null));
    }

    @Override
    public String[] getNamesOfReconstrainedTables()
    {
        return namesOfReconstrainedTables("scheduled_report");
    }
}
