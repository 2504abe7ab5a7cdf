/*
 * Restructures scheduled_report so that next_period_end becomes a TIMESTAMP column, and adjusts
 * every stored value in the pre-upgrade step.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.util.DateUtil;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.AlteredColumnType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;
import java.sql.Types;

public class ChangeScheduledReportNextPeriodDateToDateTime extends AbstractUpgrader
	{
	/**
	 * Only scheduled_report.next_period_end gets the Types.TIMESTAMP alteration; every other
	 * column keeps the inherited type choice.
	 */
	@Override
	public AlteredColumnType getAlteredColumnType(Table newTable, Column col)
		{
		return col.namesMatch(newTable, "scheduled_report", "next_period_end")
				?	new AlteredColumnType(newTable, col, Types.TIMESTAMP, D.timestamp(), null)
				:	super.getAlteredColumnType(newTable, col);
		}

	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public String[] getNamesOfRestructuredTables()
		{
		return namesOfRestructuredTables(
			"scheduled_report"
			);
		}

	@Override
	public void doPreUpgradeOperations(Sql sql) throws SQLException
		{
		// The update has no where clause, so every row is shifted using DatePart.DAY and "1". It
		// is added ahead of the inherited pre-upgrade statements.
		sql.addExecute(
			"update scheduled_report " +
			  "set next_period_end = " + D.dateAdd(
			  "next_period_end", DateUtil.DatePart.DAY, "1")
			);

		super.doPreUpgradeOperations(sql);
		}
	}
