/*
 * Adds report_time to scheduled_report, with a null reference as the default handed to
 * SimpleUpgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddScheduledReportReportTime extends SimpleUpgrader {
	
	public AddScheduledReportReportTime() {
		super( new DefaultValueSet.DefaultValueEntry( "scheduled_report", "report_time", null ) ); 
	}
}
