/*
 * Registers one report_job entry, auto_copy_file_path, with a null value, through the
 * SimpleUpgrader constructor.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddReportJobAutoCopyFilePath extends SimpleUpgrader
{
	public AddReportJobAutoCopyFilePath()
	{
		super(
			new DefaultValueEntry("report_job", "auto_copy_file_path", null)
		);
	}
}
