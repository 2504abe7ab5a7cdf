/*
 * Adds setting_overrides to wifi_profile; its default is passed as the SQL literal '' with its
 * quote marks included, not as a Java empty string.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddWifiProfileSettingsOverrides extends SimpleUpgrader
	{
	public AddWifiProfileSettingsOverrides()
		{
		super(
				new DefaultValueSet.DefaultValueEntry("wifi_profile", "setting_overrides", "''")
				);
		}
	}
