/*
 * Queries over pooled reviews within review cycles. findReviews returns a page as a list,
 * streamReviews feeds the same kind of query to a QueryResultProcessor, and countReviews counts
 * matches without paging or ordering. The filters are visibility, goals, groups, cycle, group
 * cycle, included and excluded reviewer names, and review status.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewReportsReviewOrder;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.recordingreview.CyclePooledReview;
import com.albenex.pss.manager.model.recordingreview.ReviewCycle;
import com.albenex.pss.manager.model.recordingreview.ReviewGoal;
import com.albenex.pss.manager.model.recordingreview.ReviewGroup;
import com.albenex.pss.manager.model.recordingreview.ReviewGroupCycle;
import com.albenex.pss.manager.model.recordingreview.ReviewStatus;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.List;

public interface CyclePooledReviewRepository extends EntityRepository<CyclePooledReview> {
    /**
     * Finds a participant's incomplete review within one review group cycle; the participant may
     * be a user or a group.
     */
    CyclePooledReview getIncompleteReviewForUser(PssUserOrGroup participant, ReviewGroupCycle reviewGroupCycle);
    CyclePooledReview get(Long id);
    /**
     * Paging uses limit and offset; limit is boxed, so callers may pass null, while offset is a
     * plain int; reviewOrder and descending pick the sort.
     */
    List<CyclePooledReview> findReviews(OwnedItemVisibility visibility, List<ReviewGoal> statuses, List<ReviewGroup> groups, ReviewCycle cycle, ReviewGroupCycle groupCycle,
                                        List<String> includedReviewerNames, List<String> excludedReviewerNames, ReviewStatus status, Integer limit, int offset,
                                        Long groupId, RecordingReviewReportsReviewOrder reviewOrder, boolean descending);
    /**
     * Takes the same filter, paging and ordering arguments as findReviews, but hands each review
     * to the processor and returns nothing.
     */
    void streamReviews(OwnedItemVisibility visibility, QueryResultProcessor<CyclePooledReview> queryResultProcessor, List<ReviewGoal> statuses,
                       List<ReviewGroup> groups, ReviewCycle cycle, ReviewGroupCycle groupCycle,
                       List<String> includedReviewerNames, List<String> excludedReviewerNames, ReviewStatus status, Integer limit, int offset,
                       Long groupId, RecordingReviewReportsReviewOrder reviewOrder, boolean descending);

    /**
     * Has no limit, offset, group id or ordering arguments, so it counts every match of the
     * remaining filters, not one page.
     */
    long countReviews(OwnedItemVisibility visibility, List<ReviewGoal> goal, List<ReviewGroup> groups, ReviewCycle cycle, ReviewGroupCycle groupCycle,
                      List<String> includedReviewerNames, List<String> excludedReviewerNames, ReviewStatus status);}
