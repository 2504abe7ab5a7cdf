/*
 * Replaces device.location_type and device.location_id with a reference to an audit_location row.
 * Before the schema change, the pre-upgrade step copies each located device's pair into a
 * temporary table. After it, the post-upgrade step derives one candidate location per distinct
 * pair and local basestation, inserts those not already in audit_location, and points each device
 * at the matching row. The temporary tables are shared between the steps by name, so the
 * pre-upgrade step must run first.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.HibernateEntity;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class ConvertDeviceLocationToAuditLocation extends SimpleUpgrader {
	public ConvertDeviceLocationToAuditLocation()
	{
		// The new device.audit_location_id column starts as null, which is what devices keep when
		// no location matches below.
		super(new DefaultValueSet.DefaultValueEntry("device", "audit_location_id", null));
	}
	
	@Override
	public String getRenamedColumnName(Table table, Column column) {
		// Both old columns get a null rename; their values survive only in the device_locations
		// copy made before the upgrade.
		if(column.namesMatch(table, "device", "location_id") || column.namesMatch(table, "device", "location_type"))
			return null;
		return super.getRenamedColumnName(table, column);
	}
	
	@Override
	public String[] getNamesOfReconstrainedTables() {
		return namesOfReconstrainedTables("device");
	}
	
	@Override
	public void doPreUpgradeOperations(Sql sql) throws SQLException {
		sql.addExecute(D.selectIntoTemporaryTable("device_locations", "id as device_id, location_type, location_id") + " from device where location_type is not null");
		sql.addExecute(D.updateTempTableStats("device_locations"));
		super.doPreUpgradeOperations(sql);
	}

	@Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException {
		String device_locations = D.tmpTable("device_locations");
		sql.addDebugDump("select * from " + device_locations);
		// Builds one row per distinct saved pair per local basestation. Location type 0 sets usb,
		// type 4 puts location_id in ssid, and type 1 puts it in dock_controller_name. For
		// example, pairs (0, null) and (1, 'A') with one local basestation give two rows: one with
		// usb true, and one with dock_controller_name 'A'. With no local basestation the table is
		// empty and no device gets a location.
		sql.addExecute(D.selectIntoTemporaryTable("new_locations",
				"cast(null as " + D.bigInt() + ") as new_location_id, location_type, location_id, " +
				"b.id as basestation_id, " +
				"case when location_type = 0 then " + D._true() + " else " + D._false() + " end as usb, " +
				"case when location_type = 4 then location_id else null end as ssid, " +
				"cast(null as " + D.string(255) + ") as dock_controller_did, " + 
				"case when location_type = 1 then location_id else null end as dock_controller_name") +
			"from " +
		            "(select distinct location_type, location_id " + 
		                "from " + device_locations + ") x " +
		            "cross join " + 
		            "basestation b " +
		        "where b.is_local " + D.isTrue());
		sql.addExecute(D.updateTempTableStats("new_locations"));
		String new_locations = D.tmpTable("new_locations");
		// Rows whose name matches no dock_controller short_id keep a null dock_controller_did.
		sql.addExecute("update " + new_locations + " set dock_controller_did = dc.did from dock_controller dc where dc.short_id = " + new_locations + ".dock_controller_name");
		// notDistinct treats two nulls as equal, so a location that differs only in null columns
		// still counts as already present and is not inserted again.
		sql.addExecute("insert into audit_location (id, version, basestation_id, usb, ssid, dock_controller_did, dock_controller_name) " + 
					"select " + HibernateEntity.NEXT_HIBERNATE_ID_SQL() + ", 0, nl.basestation_id, nl.usb, nl.ssid, nl.dock_controller_did, nl.dock_controller_name " +
					    "from " + new_locations + " nl " + 
					    "where not exists (" + 
					        "select * from audit_location al where " + 
					            "al.basestation_id = nl.basestation_id and " + 
					            "al.usb = nl.usb and " + 
					            D.notDistinct("al.ssid", "nl.ssid") + " and " +
					            D.notDistinct("al.dock_controller_did", "nl.dock_controller_did") + " and " +
					            D.notDistinct("al.dock_controller_name", "nl.dock_controller_name") + ")");
		sql.addExecute("update " + new_locations + " set new_location_id = al.id from audit_location al where " + 
					"al.basestation_id = " + new_locations + ".basestation_id and " + 
					"al.usb = " + new_locations + ".usb and " + 
					D.notDistinct("al.ssid", new_locations + ".ssid") + " and " +
					D.notDistinct("al.dock_controller_did", new_locations + ".dock_controller_did") + " and " +
					D.notDistinct("al.dock_controller_name", new_locations + ".dock_controller_name"));
		sql.addDebugDump("select * from " + new_locations);
		// Devices reach their location through the saved pair; a device whose pair found no
		// audit_location keeps null.
		sql.addExecute("update device set audit_location_id = nl.new_location_id from " + device_locations + " dl " + 
				   "join " + new_locations + " nl on " + 
				       "dl.location_type = nl.location_type and " + 
				       D.notDistinct("dl.location_id", "nl.location_id") + " " + 
				       "where " + 
				           "device.id = dl.device_id and " + 
				           "nl.new_location_id is not null");
		sql.addExecute("drop table " + new_locations);
		sql.addExecute("drop table " + device_locations);
		super.doPostUpgradeOperations(sql);
	}
}
