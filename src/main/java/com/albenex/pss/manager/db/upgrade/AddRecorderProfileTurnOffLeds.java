/*
 * Gives the base upgrader one recorder_profile entry, turn_off_leds, paired with the Boolean value
 * false.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddRecorderProfileTurnOffLeds extends SimpleUpgrader
{
	public AddRecorderProfileTurnOffLeds()
	{
		super(
			new DefaultValueEntry("recorder_profile", "turn_off_leds", false)
		);
	}
}
