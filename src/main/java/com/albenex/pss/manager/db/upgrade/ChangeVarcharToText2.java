/*
 * Converts vds_site_export.signature and export_job_upload_files.relative_path to a Text type and
 * lists both tables for restructuring.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.AlteredColumnType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class ChangeVarcharToText2 extends AbstractUpgrader
	{
	@Override
	public AlteredColumnType getAlteredColumnType(Table newTable, Column col)
		{
		// A column gets AlteredColumnType.Text only when its table and column both match one of
		// the two pairs; anything else defers to the base class.
		return col.namesMatch(newTable, "vds_site_export", "signature") ||
		       col.namesMatch(newTable, "export_job_upload_files", "relative_path")
				?	new AlteredColumnType.Text(newTable, col)
				:	super.getAlteredColumnType(newTable, col);
		}

	@Override
	public String[] getNamesOfRestructuredTables()
		{
		return namesOfRestructuredTables(
			"vds_site_export",
			"export_job_upload_files"
			);
		}
	}
