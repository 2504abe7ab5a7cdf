/*
 * Sets the default for export_job error_stack to null through a single default entry.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddErrorStackToExportJob extends SimpleUpgrader {
	public AddErrorStackToExportJob() {
		super(new DefaultValueSet.DefaultValueEntry("export_job", "error_stack", null));
	}
}
