/*
 * Gives two api_key columns, expiry_time_stamp and silo_id, a null default each. api_key is also
 * named as a reconstrained table, so its constraints are handled with these columns.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddExpiryTimeStampAndSiloToApiKey extends SimpleUpgrader {
	public AddExpiryTimeStampAndSiloToApiKey() {
		super(new DefaultValueSet.DefaultValueEntry("api_key", "expiry_time_stamp", null), 
			  new DefaultValueSet.DefaultValueEntry("api_key", "silo_id", null));
	}

	@Override
	public String[] getNamesOfReconstrainedTables() {
		return namesOfReconstrainedTables("api_key");
	}
}
