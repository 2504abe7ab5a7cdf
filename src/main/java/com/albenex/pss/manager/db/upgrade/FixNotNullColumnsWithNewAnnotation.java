/*
 * Schema upgrader that reconstrains ten tables on every database. On SQL Server only, it also
 * reindexes five other tables.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.schema.AbstractUpgrader;

public class FixNotNullColumnsWithNewAnnotation extends AbstractUpgrader {

	@Override
	public String[] getNamesOfReconstrainedTables() {
		// The two lists are independent, so a table may appear in one without the other.
		return namesOfReconstrainedTables(
				"video_file_digest",
				"wifi_profile_network",
				"export_recording_video_file",
				"incident_share",
				"pss_user_wifi_networks",
				"export_job_upload_files",
				"asset_file_digest",
				"certificate_type_mapping",
				"video_file_share",
				"export_job_export_files");
	}

	@Override
	public String[] getNamesOfReindexedTables() {
		// The reindex set applies only when DatabaseType.get() reports SQL Server.
		if (DatabaseType.get() == DatabaseType.SQLSERVER) {
			return namesOfReindexedTables(
				"settings",
				"certificate",
				"device_image",
				"language_pack",
				"computer_analysis_job");
		} else {
			return super.namesOfReindexedTables();
		}
	}

}
