/*
 * Registers one device_profile entry, postrecord_seconds, with the Long value 0, through the
 * SimpleUpgrader constructor.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddPostRecordToDeviceProfile extends SimpleUpgrader {

	public AddPostRecordToDeviceProfile() {
		super(
			new DefaultValueEntry("device_profile", "postrecord_seconds", 0L)
		);
	}
}
