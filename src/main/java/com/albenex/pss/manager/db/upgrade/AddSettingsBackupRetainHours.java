/*
 * Adds backup_retain_hours to settings with default 3, then rewrites both retention columns in one
 * post-upgrade UPDATE keyed on the existing backup_retain_days value.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddSettingsBackupRetainHours extends SimpleUpgrader
{
	public AddSettingsBackupRetainHours()
	{
		super( new DefaultValueSet.DefaultValueEntry( "settings", "backup_retain_hours", 3L ) );
	}

	@Override
	public void doPostUpgradeOperations( Sql sql ) throws SQLException
	{
		// The superclass's post-upgrade operations are handed to sql before the UPDATE below.
		super.doPostUpgradeOperations( sql );
		
		int oldRetainDays = 30;
		int oldRetainHours = 24;
		
		// Example: days 30 becomes hours 3 and days 4; any other days value, such as 7 or NULL,
		// falls to ELSE and becomes hours 24 and days 30.
		sql.addExecute(
				"UPDATE settings "
			+	"SET "
			+		"backup_retain_hours = " 
			+ "  CASE backup_retain_days " 
			+ 		"    WHEN " + oldRetainDays + " THEN 3 " 
			+		"   ELSE " + oldRetainHours + " "
			+ " END, "
			+		"backup_retain_days = " 
			+ "  CASE backup_retain_days " 
			+ 		"    WHEN " + oldRetainDays + " THEN 4 " 
			+		"   ELSE " + oldRetainDays + " "
			+ " END" );
	}
}
