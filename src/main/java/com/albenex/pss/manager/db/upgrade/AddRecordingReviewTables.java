/*
 * Registers four added objects: recording_review_cycle, recording_review_user_review_cycle,
 * recording_review and recording_review_result.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddRecordingReviewTables extends AbstractUpgrader
{
	@Override
	public String[] getNamesOfAddedObjects()
	{
		return super.namesOfAddedObjects("recording_review_cycle", "recording_review_user_review_cycle", "recording_review", "recording_review_result");
	}
}
