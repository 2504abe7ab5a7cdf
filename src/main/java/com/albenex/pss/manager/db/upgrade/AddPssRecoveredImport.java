/*
 * Names pss_recovered_import as the only added object; the constructor passes no default-value
 * entries to the base.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddPssRecoveredImport extends SimpleUpgrader
{

	public AddPssRecoveredImport()
	{
		super();
	}

	@Override
	public String[] getNamesOfAddedObjects()
	{
		return namesOfAddedObjects("pss_recovered_import");
	}
}
