package com.albenex.pss.manager.logic.recordingreview.recordingallocations;

import com.albenex.pss.manager.model.recordingreview.RecordingReviewCycleConfig;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Service component responsible for generating the list of recordings assigned to supervisors
 * for review in the current recording review cycle. The component works by taking the pool of
 * eligible recordings for a given review cycle as specified by filters in
 * {@link RecordingReviewCycleConfig} and drawing from it in rounds for each supervisor.
 * Supervisors are selected based on the RANDOM_REVIEW permission.
 *
 * It is possible that a supervisor may not get enough recordings to match the cycle target.
 * This may occur if e.g. there are limited recordings to review (e.g. as a result of filters applied).
 */
public interface RecordingListGenerationService {

	/**
	 * Generate recording list for review for all supervisors.
	 */
	Map<PssUserOrGroup, List<UUID>> generateRecordingList(RecordingReviewCycleConfig recordingReviewConfig);
}
