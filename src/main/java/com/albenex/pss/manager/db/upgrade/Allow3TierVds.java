/*
 * Replaces settings.vds_mode with a vds_central_manager flag, defaulting to false, and carries the
 * old mode across through a temporary table. The pre-upgrade step captures vds_mode, and the
 * post-upgrade step sets the new flags from it and then drops the table.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class Allow3TierVds extends SimpleUpgrader
	{
	public Allow3TierVds()
		{
		super(
				new DefaultValueSet.DefaultValueEntry("settings", "vds_central_manager", false)
				);
		}

	@Override
	public void doPreUpgradeOperations(Sql sql) throws SQLException
		{
		// Added before the inherited pre-upgrade statements, so vds_mode is read from settings
		// ahead of any restructuring; the post step later queries it from the table named by t.
		sql.addExecute(D.selectIntoTemporaryTable("old_vds_mode", "vds_mode") +
		               "from settings");
		sql.addExecute(D.updateTempTableStats("old_vds_mode"));

		super.doPreUpgradeOperations(sql);
		}

	@Override
	public String getRenamedColumnName(Table newTable, Column col)
		{
		// Returning null gives settings.vds_mode no new name, which is why its values are captured
		// before the upgrade.
		return col.namesMatch(newTable, "settings", "vds_mode")
				? null
				: super.getRenamedColumnName(newTable, col);
		}

	@Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException
		{
		final String t = D.tmpTable("old_vds_mode");

		// The subquery is not tied to any settings row: if any captured row had vds_mode 1, every
		// settings row is updated, otherwise none is.
		sql.addExecute(
				"update settings " +
				   "set vds_connect_to_server = " +   D._false() + ", " +
				       "vds_central_manager = "   + D._true () +
				   " where exists (" +
				      "select * from " + t +
				      " where vds_mode = 1" +
				   ")");
		// Dropped only after the update above has read it.
		sql.addExecute("drop table " + t);

		super.doPostUpgradeOperations(sql);
		}
	}
