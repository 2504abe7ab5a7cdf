/*
 * Schema upgrade adding device_image.is_default, so existing device image rows default to false.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceImageIsDefault extends SimpleUpgrader {

	public AddDeviceImageIsDefault() {
		super(
			new DefaultValueSet.DefaultValueEntry("device_image", "is_default", false)
		);
	}

}
