/*
 * Sets the default for temporary_access_url device_id to null and lists temporary_access_url among
 * the reconstrained tables, so its constraints are handled alongside the column.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceToTemporaryAccessUrls extends SimpleUpgrader {
	public AddDeviceToTemporaryAccessUrls() {
		super(new DefaultValueSet.DefaultValueEntry("temporary_access_url", "device_id", null));
	}

	@Override
	public String[] getNamesOfReconstrainedTables() {
		return namesOfReconstrainedTables("temporary_access_url");
	}
}
