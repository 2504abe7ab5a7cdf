/*
 * Schema upgrade adding device_image.hw_revisions, with the quoted SQL literal '{}' as the default
 * for existing rows.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceImageHwRevisions extends SimpleUpgrader {

	public AddDeviceImageHwRevisions() {
		super(
			new DefaultValueSet.DefaultValueEntry("device_image", "hw_revisions", "'{}'")
		);
	}

}
