/*
 * Schema upgrade adding device.notes_changed_time, with null as the value for existing devices.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceNotesChangedTime extends SimpleUpgrader {

	public AddDeviceNotesChangedTime() {
		super(
			new DefaultValueSet.DefaultValueEntry("device", "notes_changed_time", null)
		);
	}

}
