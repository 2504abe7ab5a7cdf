/*
 * Registers false as the default for device_profile streaming_only through SimpleUpgrader's
 * single-entry constructor.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceProfileStreamingOnly extends SimpleUpgrader {
	public AddDeviceProfileStreamingOnly() {
		super(new DefaultValueSet.DefaultValueEntry("device_profile", "streaming_only", false));
	}
}
