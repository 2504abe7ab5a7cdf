/*
 * Schema upgrade adding installation_flags columns for GPS point removal: a done flag defaulting
 * to false and a last-processed device id defaulting to null.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceGpsLogPruner extends SimpleUpgrader {

	public AddDeviceGpsLogPruner() {
		super(
			new DefaultValueSet.DefaultValueEntry("installation_flags", "removed_gps_points", false),
			new DefaultValueSet.DefaultValueEntry("installation_flags", "gps_point_last_processed_device_id", null)
		);
	}

}
