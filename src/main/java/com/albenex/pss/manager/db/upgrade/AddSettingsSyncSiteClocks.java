/*
 * Adds vds_synchronise_site_clocks to settings with a default of false, passed as a single
 * DefaultValueEntry.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddSettingsSyncSiteClocks extends SimpleUpgrader
{
	public AddSettingsSyncSiteClocks()
	{
		super( new DefaultValueSet.DefaultValueEntry( "settings", "vds_synchronise_site_clocks", false ) );
	}
}
