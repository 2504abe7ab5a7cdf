/*
 * Adds map_default_lat and map_default_lng to settings, each passed to SimpleUpgrader with a null
 * reference as its default.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddSettingsMapDefaultLocation extends SimpleUpgrader
{
	public AddSettingsMapDefaultLocation()
	{
		super(
			new DefaultValueSet.DefaultValueEntry( "settings", "map_default_lat", null ),
			new DefaultValueSet.DefaultValueEntry( "settings", "map_default_lng", null ) 
		);
	}
}
