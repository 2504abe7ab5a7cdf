/*
 * Adds distance_units to settings defaulting to the ordinal of DistanceUnits.METRIC, so the stored
 * number depends on that enum's constant order.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.DistanceUnits;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddSettingsDistanceUnits extends SimpleUpgrader
{
	public AddSettingsDistanceUnits()
	{
		super( new DefaultValueSet.DefaultValueEntry( "settings", "distance_units", DistanceUnits.METRIC.ordinal() ) );
	}
}
