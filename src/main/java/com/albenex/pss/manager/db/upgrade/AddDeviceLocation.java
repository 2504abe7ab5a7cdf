/*
 * Schema upgrade adding device location columns: location_type defaulting to 0 and location_id
 * defaulting to null.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceLocation extends SimpleUpgrader {

	public AddDeviceLocation() {
		super(
			new DefaultValueSet.DefaultValueEntry("device", "location_type", 0L),
			new DefaultValueSet.DefaultValueEntry("device", "location_id", null)
		);
	}

}
