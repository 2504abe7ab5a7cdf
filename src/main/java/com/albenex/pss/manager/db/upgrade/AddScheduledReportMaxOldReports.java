/*
 * Adds max_old_reports to scheduled_report with a default of 50, passed as the long 50L.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddScheduledReportMaxOldReports extends SimpleUpgrader {
	
	public AddScheduledReportMaxOldReports() {
		super( new DefaultValueSet.DefaultValueEntry( "scheduled_report", "max_old_reports", 50L ) ); 
	}
}
