/*
 * Schema upgrade that adds pss_group.default_device_profile_id with a null default and rebuilds
 * the pss_group constraints. It also drops two settings columns by returning null from the rename
 * hook. After the superclass post-upgrade work, it queues the permission SQL for the new
 * device-profile selection permission.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.util.CollectionUtil;

import java.sql.SQLException;

public class AddDeviceProfileDefaults extends SimpleUpgrader {

	public AddDeviceProfileDefaults() {
		super(
			new DefaultValueSet.DefaultValueEntry("pss_group", "default_device_profile_id", null)
		);
	}

	@Override
	public void doPostUpgradeOperations(Sql s) throws SQLException {
		super.doPostUpgradeOperations(s);
		// The SQL comes from PssPermission.upgradeSql, given RECORDER_SELECT_DEVICE_PROFILE and
		// the three RECORDER_ASSIGN permissions.
		s.addExecute(PssPermission.upgradeSql(PssPermission.RECORDER_SELECT_DEVICE_PROFILE, CollectionUtil.list(new PssPermission[]{PssPermission.RECORDER_ASSIGN_ALL, PssPermission.RECORDER_ASSIGN_OWN, PssPermission.RECORDER_ASSIGN_SUPERVISED})));
	}

	@Override
	public String[] getNamesOfReconstrainedTables() {
		// The pss_group constraints are rebuilt along with the new default_device_profile_id
		// column.
		return super.namesOfReconstrainedTables("pss_group");
	}

	@Override
	public String getRenamedColumnName(Table t, Column c) {
		/*
		 * Remove the web_disable_* settings fields.
		 */
		if (c.namesMatch(t, "settings", "web_disable_copy_paste")) return null;
		// Returning null for a column is how a drop is signalled here; every other column goes to
		// the superclass.
		if (c.namesMatch(t, "settings", "web_disable_print")) return null;
		return super.getRenamedColumnName(t, c);
	}

}
