/*
 * Adds map_provider to settings through a single DefaultValueEntry handed to SimpleUpgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.MapSettings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddSettingsMapProvider extends SimpleUpgrader
{
	/**
	 * Reordering the constants of MapSettings.MapProvider would change which provider existing
	 * stored numbers denote.
	 */
	public AddSettingsMapProvider()
	{
		// Stored as the GOOGLE ordinal of MapSettings.MapProvider.
		super( new DefaultValueSet.DefaultValueEntry( "settings", "map_provider", MapSettings.MapProvider.GOOGLE.ordinal() ) );
	}
}
