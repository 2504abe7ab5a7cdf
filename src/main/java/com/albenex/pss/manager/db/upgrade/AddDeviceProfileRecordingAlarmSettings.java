/*
 * Sets the default for device_profile recording_alarm_settings to the JSON of the default
 * RecordingAlarmSettings, passed through SqlUtil.sqlString. The value is fixed when this upgrader
 * is constructed.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.RecordingAlarmSettings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.util.SqlUtil;

public class AddDeviceProfileRecordingAlarmSettings extends SimpleUpgrader {
	public AddDeviceProfileRecordingAlarmSettings() {
		super(new DefaultValueSet.DefaultValueEntry("device_profile", "recording_alarm_settings",
				SqlUtil.sqlString(RecordingAlarmSettings.getDefaultRecordingAlarmSettings().toJson())));
	}
}
