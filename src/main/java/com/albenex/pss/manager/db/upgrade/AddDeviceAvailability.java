/*
 * Schema upgrade whose only override registers device_availability_history as a newly added
 * object.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceAvailability extends SimpleUpgrader {

	@Override
	public String[] getNamesOfAddedObjects() {
		return namesOfAddedObjects("device_availability_history");
	}

}
