/*
 * Sets the default for export_job cc_vault_incident_upload_record to null through SimpleUpgrader's
 * single-entry constructor.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddExportJobCCVaultIncidentUploadRecord extends SimpleUpgrader {
	public AddExportJobCCVaultIncidentUploadRecord() {
		super(new DefaultValueSet.DefaultValueEntry("export_job", "cc_vault_incident_upload_record", null));
	}
}
