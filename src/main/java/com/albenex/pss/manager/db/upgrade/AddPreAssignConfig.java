/*
 * Passes five device-table pre_assign entries, each with a null value, to the base upgrader, and
 * names device as a reconstrained table.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddPreAssignConfig extends SimpleUpgrader
{
	public AddPreAssignConfig()
	{
		super(
			new DefaultValueEntry("device", "pre_assign_time", null),
			new DefaultValueEntry("device", "pre_assign_operator_id", null),
			new DefaultValueEntry("device", "pre_assign_wifi_profile_id", null),
			new DefaultValueEntry("device", "pre_assign_device_profile_id", null),
			new DefaultValueEntry("device", "pre_assign_auto_reassign", null)
		);
	}

	/**
	 * Only device is listed, built through the base helper namesOfReconstrainedTables.
	 */
	@Override
	public String[] getNamesOfReconstrainedTables()
	{
		return namesOfReconstrainedTables("device");
	}
}
