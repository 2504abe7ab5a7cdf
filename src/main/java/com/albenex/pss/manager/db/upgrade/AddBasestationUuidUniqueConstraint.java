/*
 * Reconstrains the basestation table; it adds no columns and runs no data updates of its own.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddBasestationUuidUniqueConstraint extends SimpleUpgrader {

	@Override
	public String[] getNamesOfReconstrainedTables() {
		return namesOfReconstrainedTables("basestation"); }
	
}
