/*
 * Replaces video_file's three boolean burn columns with one burn_flags value, whose constructor
 * default is 0. The set flags are saved in tmp_video_file_flags before the upgrade and written
 * back after it.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class CombineIndividualBurninFlags extends SimpleUpgrader
	{
	public CombineIndividualBurninFlags()
		{
		super(
				new DefaultValueSet.DefaultValueEntry("video_file", "burn_flags", 0L)
				);
		}

	@Override
	public void doPreUpgradeOperations(Sql sql) throws SQLException
		{
		// Only rows with at least one flag set are saved, and each is saved as 5. This is added
		// ahead of the inherited pre-upgrade statements because the rename mapping gives the three
		// source columns no new name.
		sql.addExecute(
			"create temporary table tmp_video_file_flags as " +
			"select id, " +
			      "case when burn_frame_count or burn_date_time or burn_serial " +
			           "then 5 " + // Same as `1 << 2 | 1`
			           "else 0 " +
			      "end as burn_flags " +
			  "from video_file " +
			 "where burn_frame_count or burn_date_time or burn_serial");

		super.doPreUpgradeOperations(sql);
		}

	@Override
	public String getRenamedColumnName(Table newTable, Column col)
		{
		return col.namesMatch(newTable, "video_file", "burn_frame_count") ||
		       col.namesMatch(newTable, "video_file", "burn_date_time") ||
		       col.namesMatch(newTable, "video_file", "burn_serial")
				? null
				: super.getRenamedColumnName(newTable, col);
		}

	@Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException
		{
		// Rows absent from the temporary table are not touched by this update, and the table is
		// dropped only after it has been read.
		sql.addExecute(
			"update video_file " +
			  "set burn_flags = t.burn_flags " +
			"from tmp_video_file_flags t " +
			"where t.id = video_file.id");
		sql.addExecute("drop table tmp_video_file_flags");

		super.doPostUpgradeOperations(sql);
		}
	}
