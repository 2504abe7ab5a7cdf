/*
 * Registers device_image as the one table whose constraints this upgrade step changes, and leaves
 * all other work to AbstractUpgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class MakeDeviceImageFileNullable extends AbstractUpgrader {

	@Override
	public String[] getNamesOfReconstrainedTables() {
		return namesOfReconstrainedTables("device_image");
	}
}
