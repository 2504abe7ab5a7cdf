/*
 * Registers one report_job entry, report_time, with a null value, through the SimpleUpgrader
 * constructor.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddReportJobReportTime extends SimpleUpgrader
{
	public AddReportJobReportTime()
	{
		super(
			new DefaultValueEntry("report_job", "report_time", null)
		);
	}
}
