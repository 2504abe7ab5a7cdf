/*
 * Schema upgrader that registers false as the default for
 * installation_flags.v200_device_profile_menu_navigation.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddV200DeviceProfileMenuNavigationInstallationFlag extends SimpleUpgrader {

	public AddV200DeviceProfileMenuNavigationInstallationFlag() {
		super(new DefaultValueSet.DefaultValueEntry("installation_flags", "v200_device_profile_menu_navigation", false));
	}

}
