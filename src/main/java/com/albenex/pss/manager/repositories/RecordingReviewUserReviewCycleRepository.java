/*
 * Repository for RecordingReviewUserReviewCycle entities, adding no methods beyond
 * EntityRepository.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.model.recordingreview.RecordingReviewUserReviewCycle;

public interface RecordingReviewUserReviewCycleRepository extends EntityRepository<RecordingReviewUserReviewCycle> {

}
