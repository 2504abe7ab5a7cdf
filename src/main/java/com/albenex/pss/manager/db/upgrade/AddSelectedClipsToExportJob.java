/*
 * Adds selected_clip_ids to export_job, passing a null reference as the column's default value.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddSelectedClipsToExportJob extends SimpleUpgrader {
	
	public AddSelectedClipsToExportJob() {
		super(new DefaultValueSet.DefaultValueEntry("export_job", "selected_clip_ids", null));
	}
}
