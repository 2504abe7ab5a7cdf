/*
 * Restructures installation_flags and attached_file. The new built_in_firmware_id column gets the
 * SQL literal '' as its default, and attached_file's notes column gets no new name.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class AutoImportDeviceFirmware extends AbstractUpgrader
	{
	@Override
	public String[] getNamesOfRestructuredTables()
		{
		return namesOfRestructuredTables(
			"installation_flags",
			"attached_file"
			);
		}

	///////////////////////////////////////////////////////////////////////////

	@Override
	public String getNewColumnDefault(Table newTable, Column col)
		{
		return col.namesMatch(newTable, "installation_flags", "built_in_firmware_id")
				? "''"
				: super.getNewColumnDefault(newTable, col);
		}

	/**
	 * Null for attached_file.notes means no renamed column is given for it; every other column
	 * defers to the inherited mapping.
	 */
	@Override
	public String getRenamedColumnName(Table newTable, Column col)
		{
		if (col.namesMatch(newTable, "attached_file", "notes"))
			return null;

		return super.getRenamedColumnName(newTable, col);
		}
	}
