/*
 * Appends SQL fragments shared by the recording review report queries: ORDER BY clauses and
 * optional filters on review goals, groups, group cycles and cycles. Each filter begins with AND
 * and ends with a space, so callers place it after an existing WHERE condition. Values go through
 * the caller's DaoUtil.ParamBuilder, whose addParam result is written into the SQL text. The
 * fragments name fixed table aliases, so the enclosing query must declare the same ones.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewReportsCycleOrder;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.recordingreview.CycleStatus;
import com.albenex.pss.manager.model.recordingreview.ReviewCycle;
import com.albenex.pss.manager.model.recordingreview.ReviewGoal;
import com.albenex.pss.manager.model.recordingreview.ReviewGroup;
import com.albenex.pss.manager.model.recordingreview.ReviewGroupCycle;

import java.util.Date;
import java.util.List;

public class ComplianceDaoHelper {

    /**
     * The fragments below write these aliases literally, so changing a constant here does not
     * change their text; the two must be kept in step.
     */
    static final String REVIEW_GOAL_TABLE_ALIAS = "rg";
    static final String REVIEW_GROUP_TABLE_ALIAS = "rgr";
    static final String REVIEW_GROUP_CYCLE_TABLE_ALIAS = "rgc";
    static final String REVIEW_CYCLE_TABLE_ALIAS = "rc";
    static final String REVIEW_GROUP_USER_TABLE_ALIAS = "rgu";

    static void appendOrderForReporting(StringBuilder queryStringBuilder, RecordingReviewReportsCycleOrder order, boolean descending, String orderAlias) {

        queryStringBuilder.append("ORDER BY ");
        // ID is qualified with orderAlias, while the schedule columns are written bare and must be
        // unambiguous in the caller's query; without descending, the database's default ascending
        // order applies.
        switch (order) {
            case ID -> queryStringBuilder.append(orderAlias).append(".id ");
            case SCHEDULED_START -> queryStringBuilder.append("scheduled_start ");
            case SCHEDULED_END -> queryStringBuilder.append("scheduled_end ");
        }
        if (descending) {
            queryStringBuilder.append("DESC ");
        }
    }

    static void appendCommonPredicatesForReviewGroupCycles(StringBuilder sql, DaoUtil.ParamBuilder paramBuilder, OwnedItemVisibility visibility,
                                                            List<ReviewGoal> reviewGoals, List<ReviewGroup> reviewGroups, ReviewGroupCycle reviewGroupCycle) {
        appendCommonPredicatesForReviewGroups(sql, paramBuilder, visibility, reviewGoals, reviewGroups);
        // This filter comes after the group filters and needs rgc joined in the query.
        if (reviewGroupCycle != null) sql.append("AND rgc.id = ").append(paramBuilder.addParam(reviewGroupCycle.getId().longValue())).append(" ");
    }

    static void appendCommonPredicatesForReviewGroups(StringBuilder sql, DaoUtil.ParamBuilder paramBuilder, OwnedItemVisibility visibility,
                                                            List<ReviewGoal> reviewGoals, List<ReviewGroup> reviewGroups) {
        // Any value other than 31 limits rows to those where the visibility's user supervises
        // rgu.id, using DaoUtil.userSupervisesObjectPredicate; at 31, no supervision filter is
        // added.
        if (visibility.liveVisibleRelationships != 31) appendSupervisedPredicate(sql, paramBuilder, visibility.user.getId());
        // A null list adds no filter on that column, while a given list restricts ids to its
        // members.
        if (reviewGoals != null) sql.append("AND rg.id IN (").append(paramBuilder.addParam(reviewGoals)).append(") ");
        if (reviewGroups != null) sql.append("AND rgr.id IN (").append(paramBuilder.addParam(reviewGroups)).append(") ");
    }

    private static void appendSupervisedPredicate(StringBuilder sql, DaoUtil.ParamBuilder paramBuilder, long userId) {
        sql.append("AND ").append(DaoUtil.userSupervisesObjectPredicate(paramBuilder.addParam(userId),"rgu.id "));
    }

    static void appendCommonPredicatesForCycles(StringBuilder sql, DaoUtil.ParamBuilder paramBuilder, ReviewCycle reviewCycle, Date startedBefore,
                                                      Date startedAfter, Date endedBefore, Date endedAfter, CycleStatus cycleStatus) {
        if (reviewCycle != null) sql.append("AND rc .id = ").append(paramBuilder.addParam(reviewCycle.getId().longValue())).append(" ");
        // Each date bound is strict and independent, and null skips it; with only startedAfter
        // given, just cycles scheduled to start after it are kept.
        if (startedBefore != null) sql.append("AND rc.scheduled_start < ").append(paramBuilder.addParam(startedBefore)).append(" ");
        if (startedAfter != null) sql.append("AND rc.scheduled_start > ").append(paramBuilder.addParam(startedAfter)).append(" ");
        if (endedBefore != null) sql.append("AND rc.scheduled_end < ").append(paramBuilder.addParam(endedBefore)).append(" ");
        if (endedAfter != null) sql.append("AND rc.scheduled_end > ").append(paramBuilder.addParam(endedAfter)).append(" ");
        // Status is matched by enum ordinal, so results depend on the declaration order of the
        // CycleStatus constants.
        if (cycleStatus != null) sql.append("AND rc.cycle_status = ").append(paramBuilder.addParam(cycleStatus.ordinal())).append(" ");

    }
}
