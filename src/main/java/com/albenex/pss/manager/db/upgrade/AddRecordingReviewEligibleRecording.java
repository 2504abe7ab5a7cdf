/*
 * Registers recording_review_eligible_recording as an added object, and overrides nothing else.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddRecordingReviewEligibleRecording extends AbstractUpgrader
{
	@Override
	public String[] getNamesOfAddedObjects()
	{
		return super.namesOfAddedObjects("recording_review_eligible_recording");
	}
}
