package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.model.recordingreview.RecordingReviewCycle;

/**
 * Repository for review cycles, which are stored in sequence.
 */
public interface RecordingReviewCycleRepository extends EntityRepository<RecordingReviewCycle> {

    /**
     * Saves the next review cycle to the database
     */
    void saveNextReviewCycle(RecordingReviewCycle cycle);

    /**
     * Gets the most recent review cycle
     */
    RecordingReviewCycle getLatestReviewCycle();
}
