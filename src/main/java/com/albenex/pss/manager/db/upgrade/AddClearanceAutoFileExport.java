/*
 * Adds added_clearance_file_export_profile to installation_flags, plus
 * auto_file_clearance_export_enabled and keep_non_exported_footage to settings, all defaulting to
 * false. Both tables named in the default entries are also listed as restructured.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddClearanceAutoFileExport extends SimpleUpgrader {

	public AddClearanceAutoFileExport() {
		super(new DefaultValueEntry("installation_flags", "added_clearance_file_export_profile", false),
			  new DefaultValueEntry("settings", "auto_file_clearance_export_enabled", false),
			  new DefaultValueEntry("settings", "keep_non_exported_footage", false));
	}
	
	@Override
	public String[] getNamesOfRestructuredTables() {
		return namesOfRestructuredTables("installation_flags", "settings");
	}
}
