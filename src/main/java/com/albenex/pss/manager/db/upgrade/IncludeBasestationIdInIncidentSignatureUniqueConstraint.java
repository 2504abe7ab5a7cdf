/*
 * Reconstrains the incident table after first giving every incident a non-null signature.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class IncludeBasestationIdInIncidentSignatureUniqueConstraint extends SimpleUpgrader{

	/**
	 * Runs before the constraint change; for example, incident id 7 receives the signature
	 * '100007'.
	 */
	@Override
	public void doPreUpgradeOperations( Sql sql )throws SQLException{
		super.doPreUpgradeOperations( sql );
		//incidents without a signature get one derived from their id
		sql.addExecute( "update incident set signature = cast(id + 100000 as "+D.string()+") where signature is null" );

	}

	@Override
	public String[] getNamesOfReconstrainedTables(){
		return namesOfReconstrainedTables( "incident" );
	}
}
