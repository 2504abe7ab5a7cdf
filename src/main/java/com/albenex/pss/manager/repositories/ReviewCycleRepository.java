/*
 * Declares the review-cycle operations added on top of EntityRepository. They cover saving the
 * next cycle, reading the latest cycle with or without counts, and lookup by id. They also include
 * a filtered, paged, ordered search with a matching count.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.ReviewCycleDao;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewReportsCycleOrder;
import com.albenex.pss.manager.model.recordingreview.CycleStatus;
import com.albenex.pss.manager.model.recordingreview.ReviewCycle;

import java.util.Date;
import java.util.List;

public interface ReviewCycleRepository extends EntityRepository<ReviewCycle> {

    void saveNextReviewCycle(ReviewCycle nextReviewCycle);

    ReviewCycleDao.ReviewCycleWithCounts getLatestReviewCycleWithCounts();

    ReviewCycle getLatestReviewCycle();

    ReviewCycle getById(long reviewCycleId);

    /**
     * offset is a boxed Integer and may be null, while limit is a primitive int and always has a
     * value.
     */
    List<ReviewCycle> findCycles(ReviewCycle reviewCycle,
                                 Date startFrom,
                                 Date startTo,
                                 Date endFrom,
                                 Date endTo,
                                 CycleStatus status,
                                 Integer offset,
                                 int limit,
                                 Long userId,
                                 RecordingReviewReportsCycleOrder cycleStart,
                                 boolean asc);

    /**
     * Takes the same filter arguments as findCycles without paging, user or ordering, so it can
     * total the rows the search pages through.
     */
    long countCycles(ReviewCycle reviewCycle, Date startFrom, Date startTo, Date endFrom, Date endTo, CycleStatus status);
}
