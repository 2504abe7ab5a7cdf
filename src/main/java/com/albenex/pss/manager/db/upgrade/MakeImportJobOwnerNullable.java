/*
 * Registers import_job as the one table whose constraints this upgrade step changes, and leaves
 * everything else to AbstractUpgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class MakeImportJobOwnerNullable extends AbstractUpgrader {

	@Override
	public String[] getNamesOfReconstrainedTables() {
		return super.namesOfReconstrainedTables("import_job");
	}

}
