/*
 * Sets the default for export_job cc_vault_ids to null through a single default entry.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddExportJobCCVaultIds extends SimpleUpgrader {
	public AddExportJobCCVaultIds() {
		super(new DefaultValueSet.DefaultValueEntry("export_job", "cc_vault_ids", null));
	}
}
