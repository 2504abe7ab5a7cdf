/*
 * Adds a web_access column to the settings table, handing SimpleUpgrader false as its single
 * default-value entry.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddWebAccessSettings extends SimpleUpgrader
	{
	public AddWebAccessSettings()
		{
		super(
				new DefaultValueSet.DefaultValueEntry("settings", "web_access", false)
				);
		}
	}
