/*
 * Schema upgrade adding a settings flag for replicating device images, defaulting to false, and
 * configuration.device_images_hash, defaulting to the quoted SQL literal ''.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceImageReplication extends SimpleUpgrader {

	public AddDeviceImageReplication() {
		super(
			new DefaultValueSet.DefaultValueEntry("settings", "vds_replicate_device_images", false),
			new DefaultValueSet.DefaultValueEntry("configuration", "device_images_hash", "''")
		);
	}

}
