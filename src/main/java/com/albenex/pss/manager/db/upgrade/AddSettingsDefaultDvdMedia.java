/*
 * Adds default_dvd_media and can_override_dvd_media to settings, with defaults passed as the
 * strings "null" and "true" rather than a null reference or boolean.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddSettingsDefaultDvdMedia extends SimpleUpgrader
{
	public AddSettingsDefaultDvdMedia()
	{
		super(
			new DefaultValueSet.DefaultValueEntry( "settings", "default_dvd_media", "null" ),
			new DefaultValueSet.DefaultValueEntry( "settings", "can_override_dvd_media", "true" )
		);
	}
}
