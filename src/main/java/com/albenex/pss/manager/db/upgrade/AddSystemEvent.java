/*
 * Registers system_event as an object that this upgrader adds.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddSystemEvent extends SimpleUpgrader
{
	@Override
	public String[] getNamesOfAddedObjects()
	{
		return namesOfAddedObjects("system_event");
	}
}
