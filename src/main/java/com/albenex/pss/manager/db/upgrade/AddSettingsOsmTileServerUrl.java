/*
 * Adds osm_tile_server_url to settings; its default is a pair of single quotes, SQL literal text
 * passed as a Java string.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddSettingsOsmTileServerUrl extends SimpleUpgrader
{
	public AddSettingsOsmTileServerUrl()
	{
		super( new DefaultValueSet.DefaultValueEntry( "settings", "osm_tile_server_url", "''" ) );
	}
}
