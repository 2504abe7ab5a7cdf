/*
 * Sets the installation_flags.deleted_disabled_roles default to true, then moves every group in
 * the XXX_DISABLED state to DELETED and removes all memberships of deleted groups. The update must
 * run before the delete so the newly deleted groups are included. States are written as enum
 * ordinals, so reordering PssRoleState would change which rows match.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.users.PssRole.PssRoleState;
import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class DeleteDisabledRoles extends SimpleUpgrader {
	public DeleteDisabledRoles() {
		super(new DefaultValueEntry("installation_flags", "deleted_disabled_roles", true));//$NON-NLS-1$//$NON-NLS-2$
	}

	@Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException {
		super.doPostUpgradeOperations(sql);
		sql.addExecute("update pss_group set state = " + PssRoleState.DELETED.ordinal() + " where state = " + PssRoleState.XXX_DISABLED.ordinal());//$NON-NLS-1$//$NON-NLS-2$
		// This also clears memberships of groups that were already DELETED before this upgrade.
		sql.addExecute("delete from pss_group_pss_user where pss_group_id in (select id from pss_group where state = " + PssRoleState.DELETED.ordinal() + ")");//$NON-NLS-1$//$NON-NLS-2$
	}
}
