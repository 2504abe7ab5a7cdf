/*
 * Adds box_folder_id, box_config_json and box_email to export_profile, each with a null default.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddBoxExportToExportProfile extends SimpleUpgrader {

	public AddBoxExportToExportProfile() {
		super(new DefaultValueEntry("export_profile", "box_folder_id", null),
			  new DefaultValueEntry("export_profile", "box_config_json", null),
			  new DefaultValueEntry("export_profile", "box_email", null));
	}
}
