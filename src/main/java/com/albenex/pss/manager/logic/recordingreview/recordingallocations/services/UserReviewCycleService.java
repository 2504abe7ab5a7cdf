package com.albenex.pss.manager.logic.recordingreview.recordingallocations.services;

import com.albenex.pss.manager.model.recordingreview.RecordingReviewCycle;
import com.albenex.pss.manager.model.recordingreview.RecordingReviewUserReviewCycle;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.Map;
import java.util.Set;

/**
 * Implementations save the created rows themselves, independent of any caller's shared repository
 * context.
 */
public interface UserReviewCycleService {

	/**
	 * Generate map linking each supervisor to their relevant user_review_cycle.
	 * This call will save the RecordingReviewUserReviewCycle objects in the database.
	 */
	Map<PssUserOrGroup, RecordingReviewUserReviewCycle> populateSupervisorToUserReviewCycleMap(
		Map<PssUserOrGroup, Set<PssUserOrGroup>> supervisorsToSupervisees,
		RecordingReviewCycle activeCycle
	);
}
