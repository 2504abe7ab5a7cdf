/*
 * Sets the default for export_job download_filename to null through a single default entry.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddExportJobDownloadFileName extends SimpleUpgrader {
	public AddExportJobDownloadFileName() {
		super(new DefaultValueSet.DefaultValueEntry("export_job", "download_filename", null));
	}
}
