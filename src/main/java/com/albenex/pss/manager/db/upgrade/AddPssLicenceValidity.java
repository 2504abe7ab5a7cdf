/*
 * Restructures pss_licence_record so that a new validity column gets the default "0" and the valid
 * column's rename lookup returns null, while every other table and column defers to
 * AbstractUpgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class AddPssLicenceValidity extends AbstractUpgrader
{

	/**
	 * The default is returned as a String, so 0 goes out as the text "0".
	 */
	@Override
	public String getNewColumnDefault(Table t, Column c)
	{
		if (c.namesMatch(t, "pss_licence_record", "validity"))
		{
			return "0";
		}
		else
		{
			return super.getNewColumnDefault(t, c);
		}
	}

	/**
	 * For valid the base is never consulted; null is returned directly.
	 */
	@Override
	public String getRenamedColumnName(Table t, Column c)
	{
		if (c.namesMatch(t, "pss_licence_record", "valid"))
		{
			return null;
		}
		else
		{
			return super.getRenamedColumnName(t, c);
		}
	}

	@Override
	public String[] getNamesOfRestructuredTables()
	{
		return namesOfRestructuredTables("pss_licence_record");
	}
}
