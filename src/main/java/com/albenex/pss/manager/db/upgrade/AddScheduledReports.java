/*
 * Introduces scheduled_report as an added object, adds scheduled_report_id to report_job and
 * scheduled_report_time to settings, and names report_job as a reconstrained table.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddScheduledReports extends SimpleUpgrader
{
	public AddScheduledReports()
	{
		// The time default is SQL literal text '08:00:00' with its quotes; the report_job default
		// is the string "null".
		super(
			new DefaultValueSet.DefaultValueEntry( "report_job", "scheduled_report_id", "null" ),
			new DefaultValueSet.DefaultValueEntry( "settings", "scheduled_report_time", "'08:00:00'" ) 
		); 

	}

	@Override
	public String[] getNamesOfAddedObjects()
	{
		return namesOfAddedObjects( "scheduled_report" );
	}

	@Override
	public String[] getNamesOfReconstrainedTables()
	{
		return namesOfReconstrainedTables( "report_job" );
	}	
}
