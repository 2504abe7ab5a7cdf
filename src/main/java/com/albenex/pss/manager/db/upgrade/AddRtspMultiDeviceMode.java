/*
 * Adds rtsp_multi_device_mode to settings, defaulting to the ordinal of
 * Settings.RtspMultiDeviceMode.OFF, so reordering that enum would change what the stored number
 * means.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddRtspMultiDeviceMode extends SimpleUpgrader {

	public AddRtspMultiDeviceMode() {
		super( new DefaultValueSet.DefaultValueEntry( "settings", "rtsp_multi_device_mode", Settings.RtspMultiDeviceMode.OFF.ordinal() ) );
	}
}
