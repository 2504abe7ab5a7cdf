/*
 * Schema upgrade, built directly on AbstractUpgrader, that registers device_image as a newly added
 * object.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddDeviceImage extends AbstractUpgrader {

	@Override
	public String[] getNamesOfAddedObjects() {
		return namesOfAddedObjects("device_image");
	}

}
