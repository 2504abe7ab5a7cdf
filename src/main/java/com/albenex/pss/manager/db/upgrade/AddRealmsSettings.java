/*
 * Builds the settings entry realms_settings from the JSON of RealmsSettings.getEmpty(), wrapped by
 * SqlUtil.sqlString, and hands it to the base upgrader at construction.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.RealmsSettings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.util.SqlUtil;

public class AddRealmsSettings extends SimpleUpgrader {

	public AddRealmsSettings() {
		super(
			new DefaultValueSet.DefaultValueEntry(
				"settings",
				"realms_settings",
				SqlUtil.sqlString(RealmsSettings.getEmpty().toJson())
			)
		);
	}
}
