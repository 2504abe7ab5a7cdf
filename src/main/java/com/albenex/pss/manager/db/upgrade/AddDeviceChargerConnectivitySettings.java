/*
 * Schema upgrade adding two settings columns: an expect-connectivity-on-charger flag defaulting to
 * false and a connection-loss restart time defaulting to 60.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceChargerConnectivitySettings extends SimpleUpgrader {

	public AddDeviceChargerConnectivitySettings() {
		super(
			new DefaultValueSet.DefaultValueEntry("settings", "device_expect_connectivity_on_charger", false),
			new DefaultValueSet.DefaultValueEntry("settings", "device_connection_loss_restart_time", 60L)
		);
	}

}
