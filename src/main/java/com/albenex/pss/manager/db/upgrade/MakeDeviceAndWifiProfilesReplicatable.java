/*
 * Extends the settings, device_profile, wifi_profile and configuration tables with replication
 * flags, global versions, uuids and profile hashes, and SimpleUpgrader receives a default value
 * for each new column. After the schema change, every device profile and wifi profile gets a uuid
 * built from the local basestation's random id and the profile's own id.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class MakeDeviceAndWifiProfilesReplicatable extends SimpleUpgrader {

	public MakeDeviceAndWifiProfilesReplicatable() {
		super(
				new DefaultValueSet.DefaultValueEntry("settings", "vds_replicate_device_profiles", false),
				new DefaultValueSet.DefaultValueEntry("settings", "vds_replicate_wifi_profiles", false),
				new DefaultValueSet.DefaultValueEntry("device_profile", "global_version", 0L),
				new DefaultValueSet.DefaultValueEntry("device_profile", "uuid", "'00000000-0000-0000-0000-000000000000'::uuid"),
				new DefaultValueSet.DefaultValueEntry("wifi_profile", "global_version", 0L),
				new DefaultValueSet.DefaultValueEntry("wifi_profile", "uuid", "'00000000-0000-0000-0000-000000000000'::uuid"),
				new DefaultValueSet.DefaultValueEntry("configuration", "wifi_profiles_hash", "''"),
				new DefaultValueSet.DefaultValueEntry("configuration", "device_profiles_hash", "''"));
	}
	
	public void doPostUpgradeOperations(Sql sql) throws SQLException {
		super.doPostUpgradeOperations(sql);
		
		// The uuid is 32 hex digits: 8 from basestation.random_id, 16 from the profile id and an
		// 8-digit type suffix, so random_id 0x1a and id 5 give
		// 0000001a-0000-0000-0000-000500000001. The FROM clause pairs every profile with the local
		// basestation row, so nothing changes if no basestation is local.
		sql.addExecute("update device_profile set uuid = cast( " +
						"lpad(to_hex(basestation.random_id),8, '0') || " + 
						"lpad(to_hex(device_profile.id),16, '0') || "+						
						"'00000001' as uuid) " +									// 00000001 is uuid extension for device profiles 
						"from basestation where local");
		
		// Same layout with suffix 00000002, so a wifi profile and a device profile with equal ids
		// still get different uuids.
		sql.addExecute("update wifi_profile set uuid = cast( "+
						"lpad(to_hex(basestation.random_id),8, '0') || " + 
						"lpad(to_hex(wifi_profile.id),16, '0') || "+
						"'00000002' as uuid) " +									// 00000002 is uuid extension for  wifi profiles 
						"from basestation where local");		
	}
}
