/*
 * Adds rtsp_historic_footage to settings with a default of true, the only entry handed to
 * SimpleUpgrader here.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddRtspHistoricFootageToSettings extends SimpleUpgrader {

	public AddRtspHistoricFootageToSettings() {
		super(new DefaultValueSet.DefaultValueEntry("settings","rtsp_historic_footage", true));
	}
}
