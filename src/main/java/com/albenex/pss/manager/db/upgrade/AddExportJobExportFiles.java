/*
 * Declares export_job_export_files as an added object, with no column defaults or other overrides.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddExportJobExportFiles extends AbstractUpgrader {
	@Override
	public String[] getNamesOfAddedObjects() {
		return namesOfAddedObjects("export_job_export_files");
	}
}
