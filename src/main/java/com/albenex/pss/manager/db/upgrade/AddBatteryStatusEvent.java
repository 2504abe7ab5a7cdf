/*
 * Registers battery_status_event as an added object and changes no existing columns.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddBatteryStatusEvent extends SimpleUpgrader {

	@Override
	public String[] getNamesOfAddedObjects() {
		return namesOfAddedObjects("battery_status_event");
	}
	
}
