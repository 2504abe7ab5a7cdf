/*
 * Schema upgrader that adds transcript_file as a new object. It gives
 * transcript_job.transcript_file_id a null default and sets
 * installation_flags.created_transcription_files_from_metadata to false.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddTranscriptFileToTranscriptJob extends SimpleUpgrader {

	public AddTranscriptFileToTranscriptJob() {
		super(
				new DefaultValueSet.DefaultValueEntry("transcript_job", "transcript_file_id", null),
				new DefaultValueSet.DefaultValueEntry("installation_flags", "created_transcription_files_from_metadata", false));
	}

	/**
	 * transcript_file is reported as an added object, not as a restructured table.
	 */
	@Override
	public String[] getNamesOfAddedObjects() {
		return namesOfAddedObjects("transcript_file");
	}

	@Override
	public String[] getNamesOfReconstrainedTables() {
		// transcript_job is reconstrained on every database, presumably for its new column.
		return namesOfReconstrainedTables("transcript_job");
	}

	@Override
	public String[] getNamesOfReindexedTables() {
		// Reindexing transcript_job happens only on SQL Server. Other databases keep the inherited
		// list.
		if (DatabaseType.get() == DatabaseType.SQLSERVER) {
			return namesOfReindexedTables("transcript_job");
		} else {
			return super.getNamesOfReindexedTables();
		}
	}

}
