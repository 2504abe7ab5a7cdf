/*
 * Adds rtsp_server_port to settings with a default of 0, given as the long literal 0L.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddRtspPortToSettings extends SimpleUpgrader {

	public AddRtspPortToSettings() {
		super(new DefaultValueSet.DefaultValueEntry("settings", "rtsp_server_port", 0L));
	}
}
