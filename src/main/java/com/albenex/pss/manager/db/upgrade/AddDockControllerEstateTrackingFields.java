/*
 * Gives five dock_controller columns their defaults: connected is false, and first_seen_time,
 * last_seen_time, location_id and deleted_time are null. dock_controller is also named as a
 * reconstrained table, so its constraints are handled along with these columns.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDockControllerEstateTrackingFields extends SimpleUpgrader {
	public AddDockControllerEstateTrackingFields() {
		super(new DefaultValueSet.DefaultValueEntry("dock_controller", "connected", false),
				new DefaultValueSet.DefaultValueEntry("dock_controller", "first_seen_time", null),
				new DefaultValueSet.DefaultValueEntry("dock_controller", "last_seen_time", null),
				new DefaultValueSet.DefaultValueEntry("dock_controller", "location_id", null),
				new DefaultValueSet.DefaultValueEntry("dock_controller", "deleted_time", null)
			  );
	}

	@Override
	public String[] getNamesOfReconstrainedTables() {
		return namesOfReconstrainedTables("dock_controller");
	}
}
