/*
 * Adds cc_patrol_in_car_config to settings with a null default and no data migration.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddCcPatrolInCarConfig extends SimpleUpgrader {

	public AddCcPatrolInCarConfig() {
		super(new DefaultValueEntry("settings", "cc_patrol_in_car_config", null));
	}
}
