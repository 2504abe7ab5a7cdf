/*
 * Adds ccvault_v2_config to settings with a null default and no data migration.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddCCVault2ConfigSettings extends SimpleUpgrader {
	public AddCCVault2ConfigSettings() {
		super(new DefaultValueEntry("settings", "ccvault_v2_config", null));
	}
}
