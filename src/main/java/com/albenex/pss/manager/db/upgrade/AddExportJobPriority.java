/*
 * Upgrade step that gives the export_job priority column a default value: the ordinal of the
 * NORMAL priority, not its name.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddExportJobPriority extends SimpleUpgrader {
    public AddExportJobPriority() {
        super(new DefaultValueSet.DefaultValueEntry("export_job", "priority", ExportJob.ExportJobPriority.NORMAL.ordinal()));
    }


}
