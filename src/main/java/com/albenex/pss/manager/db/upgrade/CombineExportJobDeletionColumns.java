/*
 * Merges iso_deletion_time_stamp into job_deletion_time_stamp and renames iso_creation_time_stamp
 * to job_completion_time_stamp in export_job. The copy runs in the pre-upgrade step because the
 * rename mapping gives the iso deletion column no new name.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class CombineExportJobDeletionColumns extends AbstractUpgrader
	{
	@Override
	public void doPreUpgradeOperations(Sql sql) throws SQLException
		{
		super.doPreUpgradeOperations(sql);

		// A row with a null job deletion time and a set iso deletion time takes the iso value; a
		// row with both set keeps its own job value.
		sql.addExecute(
			"update export_job " +
			"  set job_deletion_time_stamp = iso_deletion_time_stamp " +
			"where " +
			"  job_deletion_time_stamp is null and " +
			"  iso_deletion_time_stamp is not null");
		}

	@Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException
		{
		super.doPostUpgradeOperations(sql);

		// Rows that have an error message but no completion time get their creation time as their
		// completion time. This runs after the inherited post-upgrade statements.
		sql.addExecute(
			"update export_job " +
			"  set job_completion_time_stamp = job_creation_time_stamp " +
			"where " +
			"  job_completion_time_stamp is null and " +
			"  error_message is not null");
		}

	///////////////////////////////////////////////////////////////////////////

	@Override
	public String[] getNamesOfRestructuredTables()
		{
		return namesOfRestructuredTables("export_job");
		}

	@Override
	public String getRenamedColumnName(Table newTable, Column col)
		{
		if (col.namesMatch(newTable, "export_job", "iso_creation_time_stamp"))
			return "job_completion_time_stamp";

		if (col.namesMatch(newTable, "export_job", "iso_deletion_time_stamp"))
			return null;

		return super.getRenamedColumnName(newTable, col);
		}
	}
