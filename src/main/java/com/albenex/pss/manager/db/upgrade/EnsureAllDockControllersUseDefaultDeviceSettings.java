/*
 * Sets use_default_device_settings to true on every dock_controller row after the schema upgrade.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

/** Sets use_default_device_settings to true on all existing dock controllers. */

public class EnsureAllDockControllersUseDefaultDeviceSettings extends AbstractUpgrader{

	@Override
	public void doPostUpgradeOperations( Sql sql ) throws SQLException{
		super.doPostUpgradeOperations( sql );
		// There is no where clause, so rows that are already true are rewritten as well.
		sql.addExecute( "update dock_controller set use_default_device_settings = " + D._true() );
	}
}
