/*
 * Adds bluetooth_mac_address_range to settings with a null default, so existing rows start with no
 * value.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddBluetoothMacAddressRangeToSettings extends SimpleUpgrader {
	
	public AddBluetoothMacAddressRangeToSettings() {
		super(new DefaultValueEntry("settings", "bluetooth_mac_address_range", null));
	}
}
