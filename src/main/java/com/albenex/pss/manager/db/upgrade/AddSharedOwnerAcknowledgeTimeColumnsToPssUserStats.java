/*
 * Adds four time columns to pss_user_stats, each declared with the SQL literal '2000-01-01' as its
 * default. Its post-upgrade step then hands sql four UPDATE statements that set that column to
 * D.now() in existing rows.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddSharedOwnerAcknowledgeTimeColumnsToPssUserStats extends SimpleUpgrader {

	public AddSharedOwnerAcknowledgeTimeColumnsToPssUserStats() {
		super(
			new DefaultValueSet.DefaultValueEntry( "pss_user_stats" , "last_video_share_ack_time", "'2000-01-01'" ),
			new DefaultValueSet.DefaultValueEntry( "pss_user_stats" , "last_incident_share_ack_time", "'2000-01-01'" ),
			new DefaultValueSet.DefaultValueEntry( "pss_user_stats" , "last_video_owner_change_time", "'2000-01-01'" ),
			new DefaultValueSet.DefaultValueEntry( "pss_user_stats" , "last_incident_owner_change_time", "'2000-01-01'" )
		);
	}
	
	@Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException {
		// No statement has a WHERE clause, so each touches all rows; they are handed to sql before
		// the superclass's operations, the reverse of AddSettingsBackupRetainHours.
		sql.addExecute( "update pss_user_stats set last_video_share_ack_time = " + D.now() );
		sql.addExecute( "update pss_user_stats set last_incident_share_ack_time = " + D.now() );
		sql.addExecute( "update pss_user_stats set last_video_owner_change_time = " + D.now() );
		sql.addExecute( "update pss_user_stats set last_incident_owner_change_time = " + D.now() );
		super.doPostUpgradeOperations( sql );
	}
}
