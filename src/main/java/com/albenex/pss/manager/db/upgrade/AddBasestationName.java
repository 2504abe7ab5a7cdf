/*
 * Adds display_name to basestation and fills it in four passes. Each pass touches only rows whose
 * name is still '', so earlier passes win. First the local basestation is named 'local'. Next,
 * names come from linked site accounts that are not DELETED, then from any linked site account.
 * Finally, rows still unnamed get a name derived from their random_id through D.intToPaddedHex.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddBasestationName extends SimpleUpgrader {

	public AddBasestationName() {
		super(new DefaultValueEntry("basestation", "display_name", "''"));
	}

	@Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException {
		// Unlike the other upgraders here, this one queues the superclass step before its own
		// naming updates.
		super.doPostUpgradeOperations(sql);
		
		// Name the local basestation first
		sql.addExecute("update basestation set display_name = 'local' where is_local " + D.isTrue());
		
		// Add names that aren't 'deleted'
		sql.addExecute(
				"update basestation " +
				"set display_name = a.name " +
				"from vds_site_account a " +
				"where " +
				"  a.basestation_id = basestation.id and " +
				"  a.state <> " + VdsSiteAccount.VdsSiteState.DELETED.ordinal() + " and " +
				"  basestation.display_name = ''");
		
		// Add names for those that are deleted
		sql.addExecute(
				"update basestation " +
				"set display_name = a.name " +
				"from vds_site_account a " +
				"where " +
				"  a.basestation_id = basestation.id and " +
				"  basestation.display_name = ''");
		
		// Give the basestations that are completely disconnected a sensible name
		sql.addExecute( 
				"update basestation " +
				"set display_name = " + D.intToPaddedHex("basestation.random_id") + " " +
				"where basestation.display_name = ''");
	}	
}
