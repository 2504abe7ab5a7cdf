/*
 * Adds videos_scheduled_deleted_in_secs to settings with a default of 7*24*3600 = 604,800 seconds,
 * which is seven days.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddVideosScheduledDeletedInSecs extends SimpleUpgrader
	{
	public AddVideosScheduledDeletedInSecs()
		{
		super(
				new DefaultValueSet.DefaultValueEntry("settings", "videos_scheduled_deleted_in_secs", (7*24*3600L))
				);
		}
	}
