/*
 * Declares pss_licence_record as the one object this upgrader adds, through the base helper
 * namesOfAddedObjects.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddPssLicenceRecord extends AbstractUpgrader
{

	@Override
	public String[] getNamesOfAddedObjects()
	{
		return namesOfAddedObjects("pss_licence_record");
	}
}
