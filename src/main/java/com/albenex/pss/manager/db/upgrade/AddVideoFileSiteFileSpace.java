/*
 * Adds site_file_space_id to video_file, reconstrains that table, then fills the new column from
 * file_space_id for files held on non-local basestations.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddVideoFileSiteFileSpace extends SimpleUpgrader
	{
	public AddVideoFileSiteFileSpace()
		{
		super(
				new DefaultValueSet.DefaultValueEntry("video_file", "site_file_space_id", null)
				);
		}

	@Override
	public String[] getNamesOfReconstrainedTables()
		{
		return super.namesOfReconstrainedTables("video_file");
		}

	@Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException
		{
		super.doPostUpgradeOperations(sql);
		// Runs after the inherited post-upgrade statements. A row is copied only when its file
		// space belongs to a basestation whose local flag is false, so rows on local basestations,
		// or with no file space, keep null.
		sql.addExecute(
			"update video_file " +
			"  set site_file_space_id = file_space_id " +
				 "where file_space_id is not null and " +
				       "file_space_id in (" +
				          "select fs.id from file_space fs " +
				             "inner join basestation b on fs.basestation_id = b.id and not b.local" +
				       ")");
		}
	}
