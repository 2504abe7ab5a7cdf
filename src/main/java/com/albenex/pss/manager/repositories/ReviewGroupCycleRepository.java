/*
 * Declares the review-group-cycle queries beyond EntityRepository. They cover the active cycles
 * for one user or group, lookups by id, and a filtered search whose rows carry counts.
 * findGroupCycles and countGroupCycles share their first eleven filter arguments. A caller can
 * build one filter set and use it for both a page and its total.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.ReviewGroupCycleDao;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewReportsCycleOrder;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.recordingreview.CycleStatus;
import com.albenex.pss.manager.model.recordingreview.ReviewCycle;
import com.albenex.pss.manager.model.recordingreview.ReviewGoal;
import com.albenex.pss.manager.model.recordingreview.ReviewGroup;
import com.albenex.pss.manager.model.recordingreview.ReviewGroupCycle;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.Date;
import java.util.List;

public interface ReviewGroupCycleRepository extends EntityRepository<ReviewGroupCycle> {

    /**
     * Returns the ReviewGroupCycleWithCounts rows declared on ReviewGroupCycleDao rather than bare
     * entities.
     */
    List<ReviewGroupCycleDao.ReviewGroupCycleWithCounts> getActiveReviewCyclesForUser(PssUserOrGroup user);

    ReviewGroupCycle get(long reviewCycleId);

    /**
     * Takes a primitive long id, so no null id can be passed.
     */
    ReviewGroupCycleDao.ReviewGroupCycleWithCounts getCounts(long reviewGroupCycleId);

    /**
     * The OwnedItemVisibility type comes first and narrows which cycles are considered. completed
     * is a boxed Boolean and offset a boxed Integer, so both may be null, whereas limit is a
     * primitive int. The four dates give separate from/to windows for start and end.
     */
    List<ReviewGroupCycleDao.ReviewGroupCycleWithCounts> findGroupCycles(OwnedItemVisibility type,
                                                     ReviewCycle reviewCycle,
                                                     List<ReviewGoal> reviewGoalList,
                                                     List<ReviewGroup> reviewGroupList,
                                                     ReviewGroupCycle reviewGroupCycle,
                                                     Date startFrom,
                                                     Date startTo,
                                                     Date endFrom,
                                                     Date endTo,
                                                     CycleStatus status,
                                                     Boolean completed,
                                                     Integer offset,
                                                     int limit,
                                                     Long userId,
                                                     RecordingReviewReportsCycleOrder cycleStart,
                                                     boolean asc);

    /**
     * Mirrors findGroupCycles' filters without paging, user or ordering; keep the two signatures
     * in step so the total describes the same rows the search pages through.
     */
    long countGroupCycles(OwnedItemVisibility type,
                          ReviewCycle reviewCycle,
                          List<ReviewGoal> reviewGoalList,
                          List<ReviewGroup> reviewGroupList,
                          ReviewGroupCycle reviewGroupCycle,
                          Date startFrom,
                          Date startTo,
                          Date endFrom,
                          Date endTo,
                          CycleStatus status,
                          Boolean completed);
}
