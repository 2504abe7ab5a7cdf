/*
 * Adds auto_copy_file_path to scheduled_report, passing a null reference as the default value for
 * the new column.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddScheduledReportAutoCopyPath extends SimpleUpgrader {
	
	public AddScheduledReportAutoCopyPath() {
		super( new DefaultValueSet.DefaultValueEntry( "scheduled_report", "auto_copy_file_path", null ) ); 
	}
}
