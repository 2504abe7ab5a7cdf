/*
 * Replaces device_field_trip's basestation_identifier with a basestation_id link. Pre-upgrade
 * copies each trip's id and identifier into a temporary table. The schema steps restructure and
 * reconstrain device_field_trip and give basestation_id a default of -1. Post-upgrade creates any
 * missing basestations, points each trip at the basestation whose random_id equals its old
 * identifier, and drops the temporary table. The post-upgrade steps read identifiers only from
 * that temporary copy, never from device_field_trip.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.HibernateEntity;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class AddBasestationIdToDeviceFieldTrip extends AbstractUpgrader {

	@Override
	public String[] getNamesOfRestructuredTables() {
		return namesOfRestructuredTables( "device_field_trip");
	}

	@Override
	public String[] getNamesOfReconstrainedTables() {
		return namesOfReconstrainedTables( "device_field_trip");
	}

	@Override
	public void doPreUpgradeOperations( Sql sql ) throws SQLException {
		// The copy is queued before the superclass's pre-upgrade steps, so it captures the
		// identifiers as they stood before the restructure.
		sql.addExecute( "select id, basestation_identifier into temporary table device_field_trip_ids from device_field_trip" );
		super.doPreUpgradeOperations( sql );
	}

	@Override
	public String getRenamedColumnName( Table pre, Column column ) {
		if ( column.namesMatch( pre, "device_field_trip", "basestation_identifier" ) ) {
			return null;
		} else {
			return super.getRenamedColumnName( pre, column );
		}
	}

	@Override
	public String getNewColumnDefault( Table post, Column column ) {
		if ( column.namesMatch( post, "device_field_trip", "basestation_id" ) ) {
			// Trips whose identifier matches no basestation keep this -1. A null identifier is one
			// such case, because it is skipped by the insert and fails the join below.
			return "-1";
		} else {
			return super.getNewColumnDefault( post, column );
		}
	}

	@Override
	public void doPostUpgradeOperations( Sql sql ) throws SQLException {
		// Collects PostgreSQL planner statistics on the freshly filled temporary table before it
		// is joined. The insert that follows sets random_id to the identifier and builds each fake
		// UUID from a fixed prefix plus the identifier as eight zero-padded hex digits, so 255
		// becomes 000000ff.
		sql.addExecute( "analyze device_field_trip_ids" );

		// Create basestations, flagged with wrong UUIDs, for the basestation
		// identifiers of existing field trips that have no basestation yet.
		sql.addExecute(
				"insert into basestation " +
				"(id, version, random_id, uuid, wrong_uuid, local) " +
				"select " + HibernateEntity.NEXT_HIBERNATE_ID_SQL() + ", " +
				"0, " +
				"x.basestation_identifier, " +
				// Fake UUID built from the basestation identifier
				"'fa69414f-1036-499f-8e9f-1f8f' || lpad(to_hex(basestation_identifier),8,'0'), " +
				"true, false " + 
				"from " +
				"(select distinct basestation_identifier from device_field_trip_ids) as x " +
				"where x.basestation_identifier not in (select random_id from basestation)");

		// After the insert, every non-null identifier has a basestation with that random_id, so
		// each such trip gets a real basestation_id.
		sql.addExecute("update device_field_trip dft " +
				"set basestation_id = bs.id " +
				"from device_field_trip_ids bids " +
				"  inner join basestation bs on bs.random_id = bids.basestation_identifier " +
				"where bids.id = dft.id");
		
		// Dropped only after the update has used it.
		sql.addExecute( "drop table device_field_trip_ids");
		
		super.doPostUpgradeOperations( sql );
	}
	
}
