/*
 * Fills null companion_app_settings values with the default mobile app settings before the
 * upgrade, and reconstrains settings when the old schema has that column.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.MobileAppSettings;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.manager.util.SqlUtil;

import java.sql.SQLException;

public class MakeCompanionAppSettingsNonNull extends AbstractUpgrader{

	@Override
	public String[] getNamesOfReconstrainedTables(){
		Table settings = oldSchema.getTables().get( "settings" );
		if( settings.findColumn( "companion_app_settings" ) != null ){
			return namesOfReconstrainedTables( "settings" );
		}
		return super.getNamesOfReconstrainedTables();
	}

	@Override
	public void doPreUpgradeOperations( Sql sql ) throws SQLException{
		Table settings = oldSchema.getTables().get( "settings" );
		if( settings != null && settings.findColumn( "companion_app_settings" ) != null ){
			// Only null rows change, and existing JSON is kept. The default settings are
			// serialized to JSON and passed through SqlUtil.sqlString before being embedded in the
			// statement. This runs before the superclass step, so no row is still null when
			// settings is reconstrained.
			sql.addExecute( "update settings set companion_app_settings = " + SqlUtil.sqlString( MobileAppSettings.getDefault().toJson() ) + " where companion_app_settings is null" );
		}
		super.doPreUpgradeOperations( sql );
	}
}
