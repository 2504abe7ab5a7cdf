/*
 * Renames vds_site_replication_status.site_id to basestation_id through a restructure and
 * reconstrain of the table, and then empties the table after the schema upgrade.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

//Renames vds_site_replication_status.site_id to basestation_id and clears the table
public class FixVdsSiteReplicationStatusKey extends AbstractUpgrader{

	@Override
	public void doPostUpgradeOperations( Sql sql )throws SQLException{
		super.doPostUpgradeOperations( sql );
		// Runs after the restructure, so no row keeps a value carried over from site_id into
		// basestation_id.
		sql.addExecute( "truncate table vds_site_replication_status" );
	}

	@Override
	public String[] getNamesOfReconstrainedTables(){
		return namesOfReconstrainedTables( "vds_site_replication_status" );
	}

	@Override
	public String[] getNamesOfRestructuredTables(){
		return namesOfRestructuredTables( "vds_site_replication_status" );
	}

	@Override
	public String getRenamedColumnName( Table table, Column column ){
		if( column.namesMatch( table, "vds_site_replication_status", "site_id" ) ) return "basestation_id";
		return super.getRenamedColumnName( table, column );
	}
}
