/*
 * Raises device_connection_loss_restart_time in settings to a minimum of 900 seconds, and adds an
 * installation flag defaulting to false.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

//Raises the device connection loss restart time to at least 15 minutes.
public class IncreaseDeviceConnectionLossRestartTime extends SimpleUpgrader{

	public IncreaseDeviceConnectionLossRestartTime(){
		super( new DefaultValueSet.DefaultValueEntry( "installation_flags", "changed_connection_loss_restart_time", false ) );
	}

	@Override
	public void doPostUpgradeOperations( Sql sql ) throws SQLException{
		// A value of 300 becomes 900, while 1800 is kept. Null values fail the comparison and are
		// left as they are. This upgrader's update runs before the superclass step.
		sql.addExecute( "update settings set device_connection_loss_restart_time = 15 * 60 where device_connection_loss_restart_time < 15*60" );
		super.doPostUpgradeOperations( sql );
	}

}
