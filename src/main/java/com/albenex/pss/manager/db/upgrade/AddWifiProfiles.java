/*
 * Names wifi_profile_network and wifi_profile, in that order, as the objects this upgrade adds.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddWifiProfiles extends AbstractUpgrader
	{
	@Override
	public String[] getNamesOfAddedObjects()
		{
		return namesOfAddedObjects(
			"wifi_profile_network",
			"wifi_profile"
			);
		}
	}
