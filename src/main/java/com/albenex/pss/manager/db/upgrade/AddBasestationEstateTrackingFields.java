/*
 * Adds estate-tracking columns to basestation and a state-change time to vds_site_account, then
 * fills the new columns in from existing data. The constructor gives SimpleUpgrader one default
 * entry per new column. getRenamedColumnName and getNamesOfReconstrainedTables steer the schema
 * change. doPostUpgradeOperations queues four updates and then the superclass's own steps. Enum
 * values are stored with ordinal(), so the integers written depend on the declaration order of
 * BasestationType and VdsSiteState.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.BasestationType;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class AddBasestationEstateTrackingFields extends SimpleUpgrader {

	public AddBasestationEstateTrackingFields() {
		super( // Columns to add
				new DefaultValueEntry("basestation", "connected", false),
				new DefaultValueEntry("basestation", "basestation_type", BasestationType.UNKNOWN.ordinal()),
				new DefaultValueEntry("basestation", "serial_number", "''"),
				new DefaultValueEntry("basestation", "software_version", "''"),
				new DefaultValueEntry("basestation", "audit_location_id", null),
				new DefaultValueEntry("basestation", "first_seen_time", null),
				new DefaultValueEntry("basestation", "last_seen_time", null),
				new DefaultValueEntry("vds_site_account", "last_state_change_time", null)
		);
	}

	@Override
	public String getRenamedColumnName( final Table pre, final Column column ) {
		// For vds_site_account's local column this returns null instead of the superclass's
		// answer; every other column is left to the superclass.
		if ( column.namesMatch( pre, "vds_site_account", "local" ) ) {
			return null;
		} else {
			return super.getRenamedColumnName( pre, column );
		}
	}
	
	@Override
	public String[] getNamesOfReconstrainedTables() {
		return namesOfReconstrainedTables("basestation");
	}

	@Override
	public void doPostUpgradeOperations( final Sql sql ) throws SQLException {
		// Seen times are the earliest and latest start_date over all connection histories of every
		// site account linked to a basestation. For example, histories starting at 2, 5 and 9 give
		// first 2 and last 9. Basestations with no linked history keep their null defaults.
		sql.addExecute( "update " +
				"basestation " +
				"set " +
				"first_seen_time = x.first_seen_time, " +
				"last_seen_time = x.last_seen_time " +
				"from " +
				"( " +
				"select " +
				"  vsa.basestation_id, " +
				"  min(vsch.start_date) as first_seen_time, " +
				"  max(vsch.start_date) as last_seen_time " +
				"from " +
				"  vds_site_account vsa " +
				"    join " +
				"  vds_site_connection_history vsch on vsa.id = vsch.vds_site_account_id " +
				"where " +
				"  vsa.basestation_id is not null " +
				"group by " +
				"  vsa.basestation_id " +
				") x " +
				"where x.basestation_id = basestation.id"
		);
		
		// Only the local basestation gets an audit location: one that belongs to it, is not USB,
		// and has no SSID, dock controller name or dock controller id.
		sql.addExecute( "update basestation " +
				"set " +
				"audit_location_id = al.id " +
				"from " +
				"  audit_location al " +
				"where " +
				"  basestation.is_local " + D.isTrue() + " and " +
				"  al.basestation_id = (select id from basestation where is_local " + D.isTrue() + ") and " +
				"  al.usb " + D.isFalse() + " and " +
				"  al.ssid is null and " +
				"  al.dock_controller_name is null and " +
				"  al.dock_controller_did is null"
		);
		
		// All other basestations keep the UNKNOWN ordinal set as the column default.
		sql.addExecute( "update basestation " +
				"set " +
				"basestation_type = " + BasestationType.LOCAL.ordinal() + " " +
				"where is_local " + D.isTrue()
		);
		
		// Site accounts attached to the local basestation are marked DELETED by ordinal.
		sql.addExecute( "update vds_site_account " +
				"set " +
				"state = " + VdsSiteAccount.VdsSiteState.DELETED.ordinal() + " " +
				"where basestation_id = (select id from basestation where is_local " + D.isTrue() + ") "
		);
		

		// Queued after the four backfill statements above.
		super.doPostUpgradeOperations( sql );
	}
}
