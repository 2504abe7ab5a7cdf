/*
 * Reads cycle pooled reviews, using criteria queries for single lookups and native SQL for report
 * queries. findReviews, streamReviews and countReviews all build their SQL the same way:
 * getSelectAndJoinsForReporting writes the SELECT and joins, and appendPredicates adds the
 * filters. A DaoUtil.ParamBuilder collects the bound values while their placeholders are written
 * into the text, and applies them to the query at the end. The list and stream paths also pass
 * through setupQueryForReportItems, which adds id paging, ordering, offset and limit. countReviews
 * skips that step, so it counts every matching row.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewReportsReviewOrder;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.recordingreview.CyclePooledReview;
import com.albenex.pss.manager.model.recordingreview.ReviewCycle;
import com.albenex.pss.manager.model.recordingreview.ReviewGoal;
import com.albenex.pss.manager.model.recordingreview.ReviewGroup;
import com.albenex.pss.manager.model.recordingreview.ReviewGroupCycle;
import com.albenex.pss.manager.model.recordingreview.ReviewStatus;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.CollectionUtil;

import java.util.List;

import org.hibernate.ScrollMode;
import org.hibernate.query.criteria.JpaCriteriaQuery;

public class CyclePooledReviewDao
        extends DAO<CyclePooledReview> {

    /**
     * Table alias used in the report SQL, so the star select resolves to cycle_pooled_review
     * columns only.
     */
    public final static String CYCLE_POOLED_REVIEW_TABLE_ALIAS = "cpr";

    public CyclePooledReviewDao(DataSourceIdentity identity) {
        super(CyclePooledReview.class, identity);
    }

    /**
     * Finds the newest review allocated to this reviewer in the given group cycle, or null if
     * there is none. Status is compared with the enum value.
     * The descending id order and the limit of 1 choose the highest id when several match.
     */
    public CyclePooledReview getIncompleteReviewForUser(PssUserOrGroup user, ReviewGroupCycle reviewCycle) {
        JpaCriteriaQuery<CyclePooledReview> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get("reviewGroupCycle"), reviewCycle));
            predicates.add(builder.equal(root.get("reviewerUsername"), user.getUsername()));
            predicates.add(builder.equal(root.get("reviewStatus"), ReviewStatus.ALLOCATED));
            criteriaQuery.orderBy(builder.desc(root.get("id")));
        });
        List<CyclePooledReview> results = findByCriteria(query, 1);
        return results.isEmpty() ? null : results.getFirst();
    }

    @Override
    public CyclePooledReview get(final Long id) {
        JpaCriteriaQuery<CyclePooledReview> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get("id"), id));
        }, CyclePooledReview.class);
        return findUniqueResult(query);
    }

    public List<CyclePooledReview> findReviews(
            final OwnedItemVisibility filteredGroups, 
            final List<ReviewGoal> reviewGoals, 
            final List<ReviewGroup> reviewGroups,
            final ReviewCycle reviewCycle, 
            final ReviewGroupCycle reviewGroupCycle,
            final List<String> operators,
            final List<String> reviewers, 
            final ReviewStatus reviewStatus, 
            final Integer offset, 
            final int limit, 
            final Long fromId,
            final RecordingReviewReportsReviewOrder order, 
            final boolean descending
    ) {
        SQLQuery<CyclePooledReview> query = setupQueryForReportItems(
                filteredGroups, reviewGoals, reviewGroups, reviewCycle, reviewGroupCycle, operators, reviewers, reviewStatus, offset, limit, fromId, order, descending
        );
        return query.list();
    }

    /**
     * Uses the same joins and predicates as the list queries but selects count(cpr.id), with no
     * paging or order, so the total covers every page.
     */
    public long countReviews(
            final OwnedItemVisibility filteredGroups, 
            final List<ReviewGoal> reviewGoals, 
            final List<ReviewGroup> reviewGroups,
            final ReviewCycle reviewCycle, 
            final ReviewGroupCycle reviewGroupCycle, 
            final List<String> operators,
            final List<String> reviewers, 
            final ReviewStatus reviewStatus
    ) {
        final DaoUtil.ParamBuilder paramBuilder = new DaoUtil.ParamBuilder(OwnedItemVisibility.FILTER_INCLUDE_ALL);

        final StringBuilder sql = new StringBuilder(getSelectAndJoinsForReporting("count(cpr.id)"));
        appendPredicates(sql, paramBuilder, filteredGroups, reviewGoals, reviewGroups, reviewCycle, reviewGroupCycle, operators, reviewers, reviewStatus);

        final SQLQuery<Long> query = createSQLQuery(sql.toString(), Long.class);
        paramBuilder.applyParams(query);

        return query.uniqueResult();
    }

    public void streamReviews(
            final OwnedItemVisibility filteredGroups, 
            final QueryResultProcessor<CyclePooledReview> queryResultProcessor, 
            final List<ReviewGoal> reviewGoals, 
            final List<ReviewGroup> reviewGroups,
            final ReviewCycle reviewCycle, 
            final ReviewGroupCycle reviewGroupCycle, 
            final List<String> operators,
            final List<String> reviewers, 
            final ReviewStatus reviewStatus, 
            final Integer offset, 
            final int limit, 
            final Long fromId,
            final RecordingReviewReportsReviewOrder order, 
            final boolean descending
    ) {
        final SQLQuery<CyclePooledReview> query = setupQueryForReportItems(
                filteredGroups, reviewGoals, reviewGroups, reviewCycle, reviewGroupCycle, operators, reviewers, reviewStatus, offset, limit, fromId, order, descending
        );
        // Rows are read forward only through a scroll and passed to the processor, instead of
        // being gathered into a list as findReviews does.
        processResultsWithNoJoins(query.scroll(ScrollMode.FORWARD_ONLY), queryResultProcessor);
    }

    private SQLQuery<CyclePooledReview> setupQueryForReportItems(
            final OwnedItemVisibility filteredGroups, 
            final List<ReviewGoal> reviewGoals, 
            final List<ReviewGroup> reviewGroups,
            final ReviewCycle reviewCycle, 
            final ReviewGroupCycle reviewGroupCycle, 
            final List<String> operators,
            final List<String> reviewers, 
            final ReviewStatus reviewStatus, 
            final Integer offset, 
            final int limit, 
            final Long fromId, 
            final RecordingReviewReportsReviewOrder order, 
            final boolean descending
    ) {
        // paging is either by offset or by id; paging by id requires ordering by id
        assert offset == null || fromId == null;
        // These asserts only run when assertions are enabled. Otherwise a call that breaks them
        // still builds a query.
        assert fromId == null || order == RecordingReviewReportsReviewOrder.ID;

        final DaoUtil.ParamBuilder paramBuilder = new DaoUtil.ParamBuilder(OwnedItemVisibility.FILTER_INCLUDE_ALL);

        final StringBuilder sql = new StringBuilder(getSelectAndJoinsForReporting(CYCLE_POOLED_REVIEW_TABLE_ALIAS + ".*"));
        appendPredicates(sql, paramBuilder, filteredGroups, reviewGoals, reviewGroups, reviewCycle, reviewGroupCycle, operators, reviewers, reviewStatus);

        // Keyset paging: with descending order, a page ending at id 500 is followed by passing
        // fromId 500, which yields ids below 500. Ascending order yields ids above it instead.
        if (fromId != null) {
            sql.append("AND cpr.id ").append(descending ? "<" : ">").append(" ").append(paramBuilder.addParam(fromId.longValue())).append(" ");
        }

        appendOrderForReporting(sql, order, descending);

        // The SQL text is complete at this point, with every placeholder written. The collected
        // values are bound only after the query exists, and offset and limit are set on the query
        // rather than written into the SQL.
        final SQLQuery<CyclePooledReview> query = createSQLQuery(sql.toString(), CyclePooledReview.class);
        if (offset != null) {
            query.setFirstResult(offset);
        }
        query.setMaxResults(limit);

        paramBuilder.applyParams(query);
        return query;
    }

    private void appendPredicates(
            final StringBuilder sql,
            final DaoUtil.ParamBuilder paramBuilder,
            final OwnedItemVisibility filteredGroups, 
            final List<ReviewGoal> reviewGoals, 
            final List<ReviewGroup> reviewGroups, 
            final ReviewCycle reviewCycle,
            final ReviewGroupCycle reviewGroupCycle, 
            final List<String> operators,
            final List<String> reviewers, 
            final ReviewStatus reviewStatus
    ) {
        // Shared group, goal and group cycle filters are appended first. Each predicate here
        // starts with AND after the WHERE term written by getSelectAndJoinsForReporting.
        ComplianceDaoHelper.appendCommonPredicatesForReviewGroupCycles(sql, paramBuilder, filteredGroups, reviewGoals, reviewGroups, reviewGroupCycle);

        if (reviewCycle != null) {
            sql.append("AND rc.id = ").append(paramBuilder.addParam(reviewCycle.getId().longValue())).append(" ");
        }

        // An empty or null list adds nothing. Otherwise the names become one bracketed group that
        // opens with D._false() and adds each name with OR. Each name is wrapped in %, so smi is
        // bound as %smi%.
        if (!CollectionUtil.isEmpty(operators)) {
            sql.append("AND ( ").append(D._false()).append(" ");
            for (String operator : operators) {
                sql.append("OR ").append(D.ilike("cpr.operator_username", paramBuilder.addParam("%" + operator + "%"))).append(" ");
            }
            sql.append(") ");
        }
        if (!CollectionUtil.isEmpty(reviewers)) {
            sql.append("AND ( ").append(D._false()).append(" ");
            for (String reviewer : reviewers) {
                sql.append("OR ").append(D.ilike("cpr.reviewer_username", paramBuilder.addParam("%" + reviewer + "%"))).append(" ");
            }
            sql.append(") ");
        }
        if (reviewStatus != null) {
            // Bound as the enum ordinal, the same as the status filter in
            // getIncompleteReviewForUser.
            sql.append("AND cpr.review_status = ").append(paramBuilder.addParam(reviewStatus.ordinal())).append(" ");
        }
    }

    /**
     * selectTarget is either cpr.* or count(cpr.id). The inner joins keep only reviews whose group
     * cycle, group, group user, goal, cycle and operator username all match rows. The reviewer is
     * left joined, so reviews with no matching reviewer user still appear. The text ends with
     * WHERE and the D._true() term so the appended predicates can each begin with AND.
     */
    private String getSelectAndJoinsForReporting(final String selectTarget) {
        return "SELECT " + selectTarget + " "
                + "FROM cycle_pooled_review cpr "
                + "INNER JOIN review_group_cycle rgc "
                + "ON cpr.review_group_cycle_id = rgc.id "
                + "INNER JOIN review_group rgr "
                + "ON rgc.review_group_id = rgr.id "
                + "INNER JOIN pss_user rgu "
                + "ON rgr.user_id = rgu.id "
                + "INNER JOIN review_goal rg "
                + "ON rgr.review_goal_id = rg.id "
                + "INNER JOIN review_cycle rc "
                + "ON rgc.review_cycle_id = rc.id "
                + "INNER JOIN pss_user operator "
                + "ON operator.username = cpr.operator_username "
                + "LEFT JOIN pss_user reviewer "
                + "ON reviewer.username = cpr.reviewer_username "
                + "WHERE " + D._true() + " ";
    }

    /**
     * ID is the only handled order, so any other value leaves ORDER BY with no column. A null
     * order makes the enum switch throw NullPointerException. When descending is false no
     * direction is written, so the database's ascending default applies.
     */
    private static void appendOrderForReporting(final StringBuilder queryStringBuilder, final RecordingReviewReportsReviewOrder order, final boolean descending) {
        queryStringBuilder.append("ORDER BY ");
        switch (order) {
            case ID:
                queryStringBuilder.append("id ");
                break;
        }
        if (descending) {
            queryStringBuilder.append("DESC ");
        }
    }
}
