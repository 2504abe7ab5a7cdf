/*
 * Upgrade step for report_job: generation_time is renamed to generation_start_time, a new
 * generation_end_time column gets a null default, and the table is marked as restructured.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Table;

public class AddGenerationEndTimeAndRenameGenerationTimeInReportJob extends SimpleUpgrader {
    public AddGenerationEndTimeAndRenameGenerationTimeInReportJob() {
        super(
                new DefaultValueSet.DefaultValueEntry("report_job", "generation_end_time", null)
        );
    }

    @Override
    public String getRenamedColumnName(Table table, Column column) {
        // Only report_job.generation_time is mapped to a new name; every other column keeps
        // whatever the base class returns.
        if (column.namesMatch(table, "report_job", "generation_time")) {
            return "generation_start_time";
        }
        return super.getRenamedColumnName(table, column);
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables("report_job");
    }
}
