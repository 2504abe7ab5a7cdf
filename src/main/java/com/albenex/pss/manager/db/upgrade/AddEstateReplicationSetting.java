/*
 * Registers false as the default for settings vds_replicate_estate_state through a single default
 * entry.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddEstateReplicationSetting extends SimpleUpgrader {
	public AddEstateReplicationSetting() {
		super(new DefaultValueSet.DefaultValueEntry("settings", "vds_replicate_estate_state", false));
	}
}
