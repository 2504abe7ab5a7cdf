package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddSettingsMapProvider extends SimpleUpgrader
{
	public AddSettingsMapProvider()
	{
		// Stored as the GOOGLE ordinal of Settings.MapProvider.
		super( new DefaultValueSet.DefaultValueEntry( "settings", "map_provider", Settings.MapProvider.GOOGLE.ordinal() ) );
	}
}
