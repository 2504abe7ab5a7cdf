/*
 * Widens two limit columns to BigInt, then rewrites their values once the base class has
 * restructured settings and grid_worker.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.AlteredColumnType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

//	Turns the old download count limits into byte limits.
public class ChangeDownloadLimitCountToBandwidth extends AbstractUpgrader
	{
	@Override
	public String[] getNamesOfRestructuredTables()
		{
		return namesOfRestructuredTables(
			"settings",
			"grid_worker"
			);
		}

	/**
	 * The scaled values can outgrow a 32-bit integer: a count of 50 times 52,000,000 is
	 * 2,600,000,000, which is above 2,147,483,647.
	 */
	@Override
	public AlteredColumnType getAlteredColumnType(Table newTable, Column col)
		{
		return col.namesMatch(newTable, "settings", "download_throttle_size") ||
		       col.namesMatch(newTable, "grid_worker", "download_limit")
				?	new AlteredColumnType.BigInt(newTable, col)
				:	super.getAlteredColumnType(newTable, col);
		}

	@Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException
		{
		super.doPostUpgradeOperations(sql);
		// Each count is multiplied in place. When the server_public_ssl test holds, 5 becomes
		// 100,000,000; otherwise it becomes 260,000,000. This runs after the inherited
		// post-upgrade statements.
		sql.addExecute(
			"update settings " +
			   "set download_throttle_size = " +
			       "download_throttle_size * " +
			       "case when server_public_ssl " + D.isTrue() + " " +
			            "then 20000000 " +
			            "else 52000000 " +
			       "end");
		// Every grid_worker row gets 1,000,000,000, whatever its previous limit was.
		sql.addExecute(
			"update grid_worker " +
			   "set download_limit = 1000000000"
			);
		}
	}
