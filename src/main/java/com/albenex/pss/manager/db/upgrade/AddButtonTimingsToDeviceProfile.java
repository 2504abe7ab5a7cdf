/*
 * Adds hold_timing and double_click_timing to device_profile, both defaulting to the ordinal of
 * DeviceProfileButtonTiming.NORMAL. Stored values therefore follow that enum's declaration order.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.DeviceProfileButtonTiming;
import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddButtonTimingsToDeviceProfile extends SimpleUpgrader {

	public AddButtonTimingsToDeviceProfile() {
		super(new DefaultValueEntry("device_profile", "hold_timing", DeviceProfileButtonTiming.NORMAL.ordinal()),
			  new DefaultValueEntry("device_profile", "double_click_timing", DeviceProfileButtonTiming.NORMAL.ordinal()));
	}
}
