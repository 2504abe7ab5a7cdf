/*
 * Gives the base upgrader one settings entry, default_playback_quality, whose value is the ordinal
 * of PlayQuality.LOW.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.mediaserver.PlayQuality;

public class AddPlayerQualityToSettings extends SimpleUpgrader
{
	public AddPlayerQualityToSettings()
	{
		// The ordinal is the constant's int position in the enum, so reordering the PlayQuality
		// constants would change the number stored here.
		super(
				new DefaultValueEntry("settings", "default_playback_quality", PlayQuality.LOW.ordinal())
				);
	}
}
