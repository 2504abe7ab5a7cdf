/*
 * Restructures pss_user_stats and password_complexity, giving a new locked_until_date a null
 * default and login_autolock_timeout the default "10", then rewrites rows in pss_user and
 * password_complexity after the upgrade; other columns use the base defaults.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class AddPssUserStatsLockedUntilDate extends AbstractUpgrader
{

	@Override
	public String[] getNamesOfRestructuredTables()
	{
		return namesOfRestructuredTables("pss_user_stats", "password_complexity");
	}

	@Override
	public String getNewColumnDefault(Table t, Column c)
	{
		// null is returned directly, so the base default is never consulted for this column.
		if (c.namesMatch(t, "pss_user_stats", "locked_until_date"))
		{
			return null;
		}
		else if (c.namesMatch(t, "password_complexity", "login_autolock_timeout"))
		{
			return "10";
		}
		else
		{
			return super.getNewColumnDefault(t, c);
		}
	}

	@Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException
	{
		// disable users in the old state 3 and replace a zero failed login limit with 10
		sql.addExecute(
			"update pss_user set state = " + PssUserOrGroup.PssUserState.DISABLED.ordinal() + " where " +
				"state = 3 "
		);
		// Only rows holding exactly 0 change: a limit of 0 becomes 10, while a limit of 5 stays 5.
		sql.addExecute(
			"update password_complexity set max_sequential_failed_logins = 10 where max_sequential_failed_logins = 0"
		);

		// The base call comes after both addExecute calls, so any statements it adds follow these
		// two.
		super.doPostUpgradeOperations(sql);
	}
}
