/*
 * Registers clearance_service_auth as an added object. It also adds clearance_service_default_id
 * to settings with a null default, and settings is reconstrained as well.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddClearanceServiceAuth extends SimpleUpgrader {
	
	public AddClearanceServiceAuth() {
		super(new DefaultValueEntry("settings", "clearance_service_default_id", null));
	}
	
	@Override
	public String[] getNamesOfReconstrainedTables() {
		return namesOfReconstrainedTables("settings");
	}
	
	@Override
	public String[] getNamesOfAddedObjects() {
		return namesOfAddedObjects("clearance_service_auth");
	}	
}
