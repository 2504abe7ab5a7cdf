/*
 * Adds ble_radio_smart_ready to device_profile, with the default for existing rows supplied by
 * D._false().
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddBleRadioSmartReadyToDeviceProfile extends SimpleUpgrader {

	public AddBleRadioSmartReadyToDeviceProfile() {
		super(new DefaultValueEntry("device_profile", "ble_radio_smart_ready", D._false() ) );
	}
}
