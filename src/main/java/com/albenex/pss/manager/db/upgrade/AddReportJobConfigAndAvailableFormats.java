/*
 * Passes two report_job entries, config and available_formats, each given as the string "null"
 * rather than a Java null reference.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddReportJobConfigAndAvailableFormats extends SimpleUpgrader
{
	public AddReportJobConfigAndAvailableFormats()
	{
		super(
			new DefaultValueEntry("report_job", "config", "null"),
			new DefaultValueEntry("report_job", "available_formats", "null")
		);
	}
}
