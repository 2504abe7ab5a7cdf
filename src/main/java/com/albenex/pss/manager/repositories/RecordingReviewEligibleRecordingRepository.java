package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.RecordingReviewEligibleRecordingDao;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.recordingreview.RecordingReviewCycle;
import com.albenex.pss.manager.model.recordingreview.RecordingReviewEligibleRecording;

import java.util.Set;

/**
 * Repository for the recordings eligible for review within a cycle.
 */
public interface RecordingReviewEligibleRecordingRepository extends EntityRepository<RecordingReviewEligibleRecording> {

    /**
     * Creates all DAO entries needed to store review cycle recordings. Returns number of IDs
     */
    int populateEligibleRecordings(RecordingReviewCycle cycle, VideoFileFilter customFilter);

    /**
     * Gets a random RecordingReviewEligibleRecording (DAO) that hasn't been assigned for the given operators and is not assigned in the cycle.
     */
    RecordingReviewEligibleRecordingDao.EligibleRecordingRow drawEligibleRecordingForOperators(RecordingReviewCycle cycle, Set<Long> addedIds);
}
