package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.logic.device.pss2.DeviceType;
import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class AddCodecSettingsDeviceType extends SimpleUpgrader {

	public AddCodecSettingsDeviceType() {
		// 0 is a placeholder that the post-upgrade update overwrites for every row.
		super(new DefaultValueEntry("codec_settings", "device_type", 0L));
	}

	@Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException {
		// For each codec setting, (in which the description has the type encoded into it)
		// we should set the device type. The DeviceType enum can contain any number of
		// prefixes for the purpose of this upgrade. For every prefix we find, we can then
		// set the device type and strip the prefix off of the description.

		StringBuilder s = new StringBuilder();

		// Start with the device type, i.e. the integer
		s.append("update codec_settings set device_type = case ");
		// Each prefixed type adds a LIKE/value pair; a description starting with that prefix gets
		// the type's DB ordinal.
		for (DeviceType t : DeviceType.values()) {
			if (t.getPreBrandingDeviceTypePrefix() != null) {
				s.append("when description like ? then ? ");
			}
		}
		// PSS2 is the default
		s.append("else ? ");
		s.append("end, ");
		// Update the description to strip off a prefix, if we found one
		s.append("description = case ");
		// Same types in the same order as above, so the placeholder count matches the bindings.
		for (DeviceType t : DeviceType.values()) {
			if (t.getPreBrandingDeviceTypePrefix() != null) {
				// length(?)+1 starts after the prefix, e.g. a 4-character prefix keeps text from
				// position 5.
				s.append("when description like ? then substr(description,length(?)+1) ");
			}
		}
		s.append("else description ");
		s.append("end");

		// Binds a single parameter set, so the update runs once.
		sql.addBindingUpdate("Setting codec_settings.device_type", s.toString(), new Sql.Binder() {
			boolean once;

			@Override
			public boolean next() {
				return !once;
			}

			@Override
			public void bind(PreparedStatement st) throws SQLException {
				// Binding order must mirror the SQL exactly: the type-case pairs, the PSS_2
				// default, then the description pairs.
				int idx = 1;
				for (DeviceType t : DeviceType.values()) {
					if (t.getPreBrandingDeviceTypePrefix() != null) {
						st.setString(idx++, t.getPreBrandingDeviceTypePrefix() + "%");
						st.setInt(idx++, t.getDbOrdinal());
					}
				}
				st.setInt(idx++, DeviceType.PSS_2.getDbOrdinal());
				for (DeviceType t : DeviceType.values()) {
					if (t.getPreBrandingDeviceTypePrefix() != null) {
						st.setString(idx++, t.getPreBrandingDeviceTypePrefix() + "%");
						st.setString(idx++, t.getPreBrandingDeviceTypePrefix());
					}
				}
				once = true;
			}

		});

		super.doPostUpgradeOperations(sql);
	}

}
