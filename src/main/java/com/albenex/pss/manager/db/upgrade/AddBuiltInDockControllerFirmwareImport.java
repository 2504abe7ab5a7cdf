/*
 * Adds built_in_dock_controller_firmware_id to installation_flags, with its default passed as a
 * quoted SQL string literal.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddBuiltInDockControllerFirmwareImport extends SimpleUpgrader {

	public AddBuiltInDockControllerFirmwareImport() {
		super(new DefaultValueEntry("installation_flags",
									"built_in_dock_controller_firmware_id",
									"''"));
	}
}
