/*
 * Adds a time_zone column to settings whose default is the SQL-quoted text of
 * PROP_SYSTEM_TIMEZONE_UPDATE_PLACEHOLDER. Because the constant is public, code elsewhere can
 * compare a stored time_zone against it.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.util.SqlUtil;

public class AddSystemTimeZone extends SimpleUpgrader
{
	public static final String PROP_SYSTEM_TIMEZONE_UPDATE_PLACEHOLDER="system.timezone.upgrade.placeholder";

	public AddSystemTimeZone()
	{
		super(
				new DefaultValueSet.DefaultValueEntry("settings", "time_zone", SqlUtil.sqlString(PROP_SYSTEM_TIMEZONE_UPDATE_PLACEHOLDER)));
	}
}
