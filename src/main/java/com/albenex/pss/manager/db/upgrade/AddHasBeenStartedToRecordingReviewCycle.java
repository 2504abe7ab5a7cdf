/*
 * Schema upgrader that registers false as the default entry for column has_been_started of table
 * recording_review_cycle.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddHasBeenStartedToRecordingReviewCycle extends SimpleUpgrader {

	public AddHasBeenStartedToRecordingReviewCycle() {
		super(new DefaultValueSet.DefaultValueEntry("recording_review_cycle", "has_been_started", false));
	}

}
