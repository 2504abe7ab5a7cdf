/*
 * Sets the default for dock_controller use_rfid_reader_from to null through a single default
 * entry.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDockControllerRFIDConfigFields extends SimpleUpgrader {
	public AddDockControllerRFIDConfigFields() {
		super(new DefaultValueSet.DefaultValueEntry("dock_controller", "use_rfid_reader_from", null));
	}
}
