/*
 * Adds three settings columns: map_lookup_provider defaulting to the ordinal of
 * MapSettings.MapProvider.GOOGLE, and nominatim_server_url and nominatim_api_key, both defaulting
 * to a null reference.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.MapSettings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddSettingsMapLookupProvider extends SimpleUpgrader
{
	public AddSettingsMapLookupProvider()
	{
		super(
			new DefaultValueSet.DefaultValueEntry( "settings", "map_lookup_provider", MapSettings.MapProvider.GOOGLE.ordinal() ),
			new DefaultValueSet.DefaultValueEntry( "settings", "nominatim_server_url", null ),
			new DefaultValueSet.DefaultValueEntry( "settings", "nominatim_api_key", null )
		);
	}
}
