/*
 * Adds columns to two tables in one upgrade: rtsp_auto_channel_assignment_enabled on settings
 * defaulting to false, and locked_time_stamp on rtsp_outputs with a null reference default.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddSettingsRtspChannelAssignAndRtspOutputsLockedTimeStamp extends SimpleUpgrader
{
	public AddSettingsRtspChannelAssignAndRtspOutputsLockedTimeStamp()
	{
		super(
			new DefaultValueSet.DefaultValueEntry("settings","rtsp_auto_channel_assignment_enabled", false),
			new DefaultValueSet.DefaultValueEntry("rtsp_outputs","locked_time_stamp", null)
		);
	}
}
