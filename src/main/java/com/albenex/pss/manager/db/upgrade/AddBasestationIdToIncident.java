/*
 * Adds basestation_id to incident with a default of "0", reconstrains incident, and then assigns
 * every existing incident the id of the basestation chosen by its local flag.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddBasestationIdToIncident extends SimpleUpgrader {

	public AddBasestationIdToIncident() {
		super( new DefaultValueEntry("incident", "basestation_id", "0" ) ); }

	@Override
	public String[] getNamesOfReconstrainedTables() {
		return namesOfReconstrainedTables( "incident" ); }

	@Override
	public void doPostUpgradeOperations( Sql sql ) throws SQLException {
		// The update has no where clause, so every incident row is given that single basestation's
		// id.
		sql.addExecute( "update incident set basestation_id = (select id from basestation where local)" );
		super.doPostUpgradeOperations( sql ); }
}
