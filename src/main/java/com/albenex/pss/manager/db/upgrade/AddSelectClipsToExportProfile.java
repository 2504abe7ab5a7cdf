/*
 * Adds select_clips to export_profile, defaulting to false, through one DefaultValueEntry passed
 * to SimpleUpgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddSelectClipsToExportProfile extends SimpleUpgrader {
	
	public AddSelectClipsToExportProfile() {
		super(new DefaultValueSet.DefaultValueEntry("export_profile", "select_clips", false));
	}
}
