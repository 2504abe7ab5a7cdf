/*
 * Touches two tables: grid_worker export_hardware_acceleration defaults to the DISABLED ordinal,
 * and settings exports_hardware_accelerated defaults to false. Because an ordinal is stored,
 * reordering GridWorkerHardwareAccelerationConfig changes the meaning of that number.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.GridWorkerHardwareAccelerationConfig;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddExportHardwareAcceleration extends SimpleUpgrader {
	public AddExportHardwareAcceleration() {
		super(new DefaultValueSet.DefaultValueEntry("grid_worker", "export_hardware_acceleration", GridWorkerHardwareAccelerationConfig.DISABLED.ordinal()),
			  new DefaultValueSet.DefaultValueEntry("settings", "exports_hardware_accelerated", false));
	}
}
