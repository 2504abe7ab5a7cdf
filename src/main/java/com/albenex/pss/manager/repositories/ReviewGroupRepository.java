/*
 * Declares the review-group queries beyond EntityRepository: lookups within a goal, by id or by
 * name, and listings with deleted and read-only flags. It also offers one filtered search in three
 * forms. findGroups returns a page as a list, streamReviews hands the same kind of page to a
 * QueryResultProcessor, and countReviews gives the total for the shared filters.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewReportsGroupOrder;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.recordingreview.ReviewGoal;
import com.albenex.pss.manager.model.recordingreview.ReviewGroup;
import com.albenex.pss.manager.model.search.PagedSearchSpec;

import java.util.List;

public interface ReviewGroupRepository extends EntityRepository<ReviewGroup> {

    List<ReviewGroup> findAllForGoal(ReviewGoal currentReviewGoal);

    List<ReviewGroup> findForGoal(ReviewGoal currentReviewGoal, PagedSearchSpec searchSpec);

    ReviewGroup getById(long id);

    /**
     * Two findAll overloads: one takes a single include-deleted flag, the other separate deleted
     * and read-only flags.
     */
    List<ReviewGroup> findAll(boolean includeDeleted);

    List<ReviewGroup> findAll(boolean deleted, boolean readOnly);

    ReviewGroup find(ReviewGoal currentReviewGoal, long reviewGroupId);

    List<ReviewGroup> findByName(String name);

    /**
     * offset and limit are both boxed Integers here, so either may be null.
     */
    List<ReviewGroup> findGroups(
            OwnedItemVisibility type,
            List<ReviewGoal> reviewGoalList,
            List<ReviewGroup> reviewGroupList,
            List<String> typeToStatusList,
            Integer offset,
            Integer limit,
            Long userOrGroupId,
            RecordingReviewReportsGroupOrder contactAttemptOrderBy,
            boolean ascending);

    /**
     * Uses only the filter lists, not paging or ordering, so the count spans all pages of
     * findGroups or streamReviews.
     */
    long countReviews(
            OwnedItemVisibility type,
            List<ReviewGoal> reviewGoalList,
            List<ReviewGroup> reviewGroupList,
            List<String> typeToStatusList);

    /**
     * Takes the same filters, paging and ordering as findGroups, plus a processor that receives
     * the ReviewGroup results; it returns nothing itself.
     */
    void streamReviews(
            OwnedItemVisibility type,
            QueryResultProcessor<ReviewGroup> queryResultProcessor,
            List<ReviewGoal> reviewGoalList,
            List<ReviewGroup> reviewGroupList,
            List<String> typeToStatusList,
            Integer offset,
            Integer limit,
            Long currentUserOrGroupId,
            RecordingReviewReportsGroupOrder contactAttemptOrderBy,
            boolean ascending);
}
