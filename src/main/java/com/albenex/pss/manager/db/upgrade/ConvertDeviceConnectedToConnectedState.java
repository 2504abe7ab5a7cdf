/*
 * Restructures device, renaming connected to connected_state and changing its type to Int.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.AlteredColumnType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class ConvertDeviceConnectedToConnectedState extends AbstractUpgrader
	{
	@Override
	public String[] getNamesOfRestructuredTables()
		{
		return namesOfRestructuredTables("device");
		}

	/**
	 * Both this method and getAlteredColumnType match on the old name connected; connected_state
	 * appears only as the rename result.
	 */
	@Override
	public String getRenamedColumnName(Table newTable, Column col)
		{
		if (col.namesMatch(newTable, "device", "connected"))
			return "connected_state";

		return super.getRenamedColumnName(newTable, col);
		}

	@Override
	public AlteredColumnType getAlteredColumnType(Table newTable, Column col)
		{
		// On Postgres, a USING connected::integer cast clause is passed along with the Int type;
		// other database types get null.
		if (col.namesMatch(newTable, "device", "connected"))
			return new AlteredColumnType.Int(newTable, col, DatabaseType.get() == DatabaseType.POSTGRES
					? "USING connected::integer"
					: null);

		return super.getAlteredColumnType(newTable, col);
		}
	}
