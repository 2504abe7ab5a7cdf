/*
 * Schema upgrade that adds device_profile.device_mode_settings with a null default. After the
 * schema change it fills the column for existing profiles with the default device mode settings,
 * serialized to JSON by the simple Gson builder.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.DeviceModeSettings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class AddDeviceModeSettingsToDeviceProfile extends SimpleUpgrader {

	public AddDeviceModeSettingsToDeviceProfile() {
		super(
			new DefaultValueSet.DefaultValueEntry("device_profile", "device_mode_settings", null)
		);
	}

	@Override
	public void doPostUpgradeOperations(Sql s) throws SQLException {
		PreparedStatement	stmt;

		// The statement has no where clause, so every existing profile gets the same JSON text in
		// place of the null default. Its parameter is bound before the superclass post-upgrade
		// work is queued.
		stmt = s.addPreparedExecute("update device_profile set device_mode_settings = ?");
		stmt.setString(1, MetadataGsonBuilder.createSimpleGson().toJson(DeviceModeSettings.getDefaultDeviceModeSettings()));
		super.doPostUpgradeOperations(s);
	}

}
