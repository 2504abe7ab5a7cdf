package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.RecordingReviewDao;
import com.albenex.pss.manager.model.recordingreview.RecordingReview;
import com.albenex.pss.manager.model.recordingreview.RecordingReviewCycle;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.Date;
import java.util.List;

/**
 * Repository for recording reviews and their counts by state.
 */
public interface RecordingReviewRepository extends EntityRepository<RecordingReview> {

    /**
     * Persists a new review; it is only written once changes are saved.
     */
    void createRecordingReview(RecordingReview review);

    /**
     * Gets the review with the given ID
     */
    RecordingReview getRecordingReviewById(long investigationId);

    /**
     * Returns reviews that are outstanding for a given user in the given review cycle, as well as anything needing follow-up if the user has no other reviews to do
     */
    List<RecordingReview> getOutstandingReviewsForUser(PssUserOrGroup user, RecordingReviewCycle cycle);

    /**
     * Returns a list of RecordingReviewStateCounts for the given cycle
     */
    List<RecordingReviewDao.RecordingReviewStateCount> getReviewCountsInUserCycle(PssUserOrGroup user, RecordingReviewCycle reviewCycle);

    /**
     * Returns a list of reviews that match the given parameters ready for a follow-up report
     */
    List<RecordingReview> getReviewsForReports(PssUserOrGroup reviewOwner, PssUserOrGroup reviewCreator, Date startDate, Date endDate, boolean includeCancelled);

    /**
     * Returns a list of RecordingReviewStateCounts for the entire cycle, grouped by user
     */
    List<RecordingReviewDao.RecordingReviewStateCount> getReviewCountsInReviewCycle(RecordingReviewCycle reviewCycle);

    /**
     * Returns the owner of the given review
     */
    PssUserOrGroup getReviewOwner(long reviewId);
}
