/*
 * Schema upgrade step that gives the new device.api_key_id column a null default and lists device
 * among the tables whose constraints are rebuilt.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceApiKey extends SimpleUpgrader {

	public AddDeviceApiKey() {
		super(
			new DefaultValueSet.DefaultValueEntry("device", "api_key_id", null)
		);
	}

	@Override
	public String[] getNamesOfReconstrainedTables() {
		return namesOfReconstrainedTables("device");
	}

}
