/*
 * Schema upgrade that adds a device_aux_file object, a nullable video_file.size column, and a
 * file_space.cluster_size column that defaults to 1.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceFileAndVideoFileSize extends SimpleUpgrader {

	public AddDeviceFileAndVideoFileSize() {
		super(
			new DefaultValueSet.DefaultValueEntry("video_file", "size", null),
			new DefaultValueSet.DefaultValueEntry("file_space", "cluster_size", 1L)
		);
	}

	@Override
	public String[] getNamesOfAddedObjects() {
		return super.namesOfAddedObjects("device_aux_file");
	}

}
