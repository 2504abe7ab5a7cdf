/*
 * Registers four pss_user entries, password_history and last_password_change_date as null,
 * temporary_password as false and sequential_failed_login as Long 0, plus a settings entry
 * max_sequential_failed_login as Long 0.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddPssUserPasswordRestrictions extends SimpleUpgrader
{
	public AddPssUserPasswordRestrictions()
	{
		super(
			new DefaultValueEntry("pss_user", "password_history", null),
			new DefaultValueEntry("pss_user", "temporary_password", false),
			new DefaultValueEntry("pss_user", "last_password_change_date", null),
			new DefaultValueEntry("pss_user", "sequential_failed_login", 0L),
			new DefaultValueEntry("settings", "max_sequential_failed_login", 0L)
		);
	}
}
