/*
 * Restructures report_job so that its start_date and end_date columns take a Date type.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.AlteredColumnType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class ConvertDatesToProperSqlDates extends AbstractUpgrader
	{
	/**
	 * The two checks are separate but return the same AlteredColumnType.Date; other report_job
	 * columns and columns of other tables defer to the base class.
	 */
	@Override
	public AlteredColumnType getAlteredColumnType(Table newTable, Column col)
		{
		if (col.namesMatch(newTable, "report_job", "start_date"))
			return new AlteredColumnType.Date(newTable, col);

		if (col.namesMatch(newTable, "report_job", "end_date"))
			return new AlteredColumnType.Date(newTable, col);

		return super.getAlteredColumnType(newTable, col);
		}

	@Override
	public String[] getNamesOfRestructuredTables()
		{
		return namesOfRestructuredTables(
			"report_job"
			);
		}
	}
