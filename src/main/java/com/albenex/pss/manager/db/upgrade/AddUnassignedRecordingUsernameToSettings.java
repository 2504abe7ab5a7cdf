/*
 * Adds an unassigned_recording_username column to settings, with the SQL literal '' as its default
 * entry value.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddUnassignedRecordingUsernameToSettings extends SimpleUpgrader
{
	public AddUnassignedRecordingUsernameToSettings()
	{
		super(
				new DefaultValueSet.DefaultValueEntry("settings", "unassigned_recording_username", "''"));
	}
}
