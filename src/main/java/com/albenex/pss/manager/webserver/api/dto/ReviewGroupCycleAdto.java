/*
 * Flattens a ReviewGroupCycle, which ties a review goal and a review group to one review cycle,
 * into a single API row. It copies out the goal target, the username of the group's user and the
 * cycle dates. fromEntity fills these fixed fields, and fromReviewGroupCycleWithCounts builds on
 * it to add the completed and pending counts supplied by ReviewGroupCycleDao.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.db.dao.ReviewGroupCycleDao;
import com.albenex.pss.manager.model.recordingreview.ReviewCycle;
import com.albenex.pss.manager.model.recordingreview.ReviewGoal;
import com.albenex.pss.manager.model.recordingreview.ReviewGroup;
import com.albenex.pss.manager.model.recordingreview.ReviewGroupCycle;

import java.util.Date;

public class ReviewGroupCycleAdto {
    public long                id;
    public long                goalId;
    public long                groupId;
    public boolean             readonly;
    public String              reviewGroupName;
    public String              goalName;
    public Integer             target;
    public Integer             completed;
    public Integer             pending;
    public Date                startTimestamp;
    public Date                endTimestamp;
    public boolean             canReview;
    public ReviewGroupAdto     reviewGroup;
    public ReviewCycleAdto     reviewCycle;
    public ReviewGoalAdto      reviewGoal;


    /**
     * The goal, group and cycle on the entity, and the group's user, must all be non-null.
     * hasVideo is copied into canReview, and completed and pending are left null.
     */
    public static ReviewGroupCycleAdto fromEntity(ReviewGroupCycle groupCycle, boolean hasVideo) {
        ReviewGoal  goal  = groupCycle.getReviewGoal();
        ReviewGroup group = groupCycle.getReviewGroup();
        ReviewCycle cycle = groupCycle.getReviewCycle();
        ReviewGroupCycleAdto adto = new ReviewGroupCycleAdto();

        adto.id              = groupCycle.getId();
        adto.goalId          = goal.getId();
        adto.groupId         = group.getId();
        // The row is labelled with the username of the group's user rather than any separate group
        // name.
        adto.reviewGroupName = group.getUser().getUsername();
        adto.goalName        = goal.getName();
        adto.target          = goal.getTarget();
        adto.canReview       = hasVideo;
        adto.startTimestamp  = cycle.getScheduledStart();
        adto.endTimestamp    = cycle.getScheduledEnd();

        return adto;
    }

    public static ReviewGroupCycleAdto fromReviewGroupCycleWithCounts(ReviewGroupCycleDao.ReviewGroupCycleWithCounts reviewGroupCycleWithCounts, boolean hasVideo) {
        // The entity-level fields come from fromEntity, so the same non-null rules apply, and the
        // count fields are then added on top.
        ReviewGroupCycleAdto adto = ReviewGroupCycleAdto.fromEntity(reviewGroupCycleWithCounts.reviewGroupCycle(), hasVideo);
        adto.completed = reviewGroupCycleWithCounts.complete();
        // Worked numbers: target 10 and 4 complete give pending 6, while 12 complete give 0
        // because of the max, so pending is never negative. The goal target and the complete count
        // must both be non-null to unbox.
        adto.pending   = Math.max(0, adto.target - adto.completed);

        return adto;
    }
}
