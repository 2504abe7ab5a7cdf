/*
 * Sets the default for export_job incident_id to null and names export_job as a reconstrained
 * table, so its constraints are handled too.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddExportIncidentRef extends SimpleUpgrader {
	public AddExportIncidentRef() {
		super(new DefaultValueSet.DefaultValueEntry("export_job", "incident_id", null));
	}

	@Override
	public String[] getNamesOfReconstrainedTables() {
		return namesOfReconstrainedTables("export_job");
	}
}
