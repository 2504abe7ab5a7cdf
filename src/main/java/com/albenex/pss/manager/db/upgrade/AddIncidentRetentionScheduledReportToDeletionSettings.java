/*
 * Schema upgrader giving settings.incident_retention_report_id a null default. It also marks
 * settings as reconstrained on every database.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddIncidentRetentionScheduledReportToDeletionSettings extends SimpleUpgrader {

	public AddIncidentRetentionScheduledReportToDeletionSettings() {
		super(new DefaultValueSet.DefaultValueEntry("settings", "incident_retention_report_id", null));
	}

	@Override
	public String[] getNamesOfReconstrainedTables() {
		return namesOfReconstrainedTables("settings");
	}

	@Override
	public String[] getNamesOfReindexedTables() {
		// Reindexing of settings is requested only when DatabaseType.get() reports SQL Server.
		// Other databases keep the inherited reindex list.
		if (DatabaseType.get() == DatabaseType.SQLSERVER) {
			return namesOfReindexedTables("settings");
		} else {
			return super.getNamesOfReindexedTables();
		}
	}

}
