/*
 * Registers export_job.error_stack with the SimpleUpgrader base, passing null as its default
 * value.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddErrorStackToExportJob extends SimpleUpgrader {

    public AddErrorStackToExportJob() {
        super(new DefaultValueSet.DefaultValueEntry("export_job", "error_stack", null));
    }
}
