/*
 * Schema upgrade whose only override registers device_caps_configuration as a newly added object.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceCapsConfiguration extends SimpleUpgrader {

	@Override
	public String[] getNamesOfAddedObjects() {
		return namesOfAddedObjects("device_caps_configuration");
	}

}
