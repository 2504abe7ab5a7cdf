/*
 * Gives the recorderadmin user a new replication version after the schema upgrade, and adds the
 * resent_recorder_admin installation flag with a default of true.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.ReplicatableVersionNumber;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

/**
 * This upgrader forces replication of the recorderadmin user by giving it a new version.
 */
public class ForceRereplicateRecorderAdminVm12511 extends SimpleUpgrader{

	public ForceRereplicateRecorderAdminVm12511(){
		super( new DefaultValueSet.DefaultValueEntry( "installation_flags", "resent_recorder_admin", true ) );
	}
	@Override
	public void doPostUpgradeOperations( Sql sql )throws SQLException{
		super.doPostUpgradeOperations( sql );
		// The match is on the lowercased username, so one row at most is expected; if there is no
		// such user, nothing changes.
		sql.addExecute( "update pss_user set version = " + ReplicatableVersionNumber.NEXT_VALUE_SQL() + " where username_lower = 'recorderadmin'" );
	}
}
