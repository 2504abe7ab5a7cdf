/*
 * Adds recording_review_cycle_config to settings. Its default is a default-constructed
 * RecordingReviewCycleConfig serialized by a plain Gson and passed through SqlUtil.sqlString.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.recordingreview.RecordingReviewCycleConfig;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.util.SqlUtil;
import com.google.gson.Gson;

public class AddRecordingReviewCycleConfig extends SimpleUpgrader
{
	public AddRecordingReviewCycleConfig()
	{
		super(
				new DefaultValueSet.DefaultValueEntry("settings", "recording_review_cycle_config", SqlUtil.sqlString(new Gson().toJson(new RecordingReviewCycleConfig()))));
	}
}
