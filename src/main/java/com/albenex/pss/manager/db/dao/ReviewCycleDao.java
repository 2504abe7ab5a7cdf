/*
 * Reads and saves review cycles, using criteria queries for single-cycle lookups and native SQL
 * for the counted latest cycle and the filtered reporting list. The latest cycle is always the one
 * with the newest created timestamp, with ties broken by the larger id. findCycles and countCycles
 * build the same SELECT prefix and the same filter predicates through ComplianceDaoHelper, so a
 * count matches the list it pages over. The list then adds either offset paging or keyset paging
 * on id, plus a row cap.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewReportsCycleOrder;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.recordingreview.CycleStatus;
import com.albenex.pss.manager.model.recordingreview.ReviewCycle;
import com.albenex.pss.manager.model.recordingreview.ReviewStatus;

import java.util.Date;
import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.type.StandardBasicTypes;

public class ReviewCycleDao extends DAO<ReviewCycle> {

    /**
     * Latest cycle with the number of pooled reviews linked to it through its review group cycles,
     * split into completed, allocated and skipped; a review in any other status counts only
     * towards total.
     */
    public record ReviewCycleWithCounts(
        ReviewCycle reviewCycle,
        int total,
        int completed,
        int allocated,
        int skipped
    ){};

    public ReviewCycleDao(DataSourceIdentity ds) {
        super(ReviewCycle.class, ds);
    }

    public ReviewCycle getLatestReviewCycle() {
        JpaCriteriaQuery<ReviewCycle> c = buildCriteriaQuery((cb, cq, r, predicates) -> {
            // The id tie-break keeps the choice stable when two cycles share a creation timestamp.
            cq.orderBy(cb.desc(r.get("createdTimestamp")), cb.desc((r.get("id"))));
        });
        var results = findByCriteria(c, 1);
        return results.isEmpty() ? null : results.getFirst();
    }

    public ReviewCycle getById(long id) {
        JpaCriteriaQuery<ReviewCycle> c = buildCriteriaQuery((cb, cq, r, predicates) -> {
            predicates.add(cb.equal(r.get("id"), id));
        });
        // No row limit is set; the first row is returned, or null when the id matches nothing.
        var results = findByCriteria(c);
        return results.isEmpty() ? null : results.getFirst();
    }

    public ReviewCycleWithCounts getLatestReviewCycleWithCounts() {
        DaoUtil.ParamBuilder params = new DaoUtil.ParamBuilder(OwnedItemVisibility.FILTER_INCLUDE_ALL);
        // Review statuses are formatted into the SQL as enum ordinals, so this depends on
        // review_status holding ordinals in declaration order; reordering ReviewStatus changes
        // which rows each sum counts. COALESCE turns a cycle with no pooled reviews, left
        // unmatched by the join, into zero counts instead of nulls.
        String sql = """
            SELECT rc.*,
                   COALESCE(counts.total, 0) as total_reviews,
                   COALESCE(counts.complete, 0) as complete_reviews,
                   COALESCE(counts.allocated, 0) as allocated_reviews,
                   COALESCE(counts.skipped, 0) as skipped_reviews
            FROM review_cycle rc
            LEFT JOIN (
                SELECT rgc.review_cycle_id,
                       COUNT(*) as total,
                       SUM(CASE WHEN cpr.review_status = %d THEN 1 ELSE 0 END) AS complete,
                       SUM(CASE WHEN cpr.review_status = %d THEN 1 ELSE 0 END) AS allocated,
                       SUM(CASE WHEN cpr.review_status = %d THEN 1 ELSE 0 END) AS skipped
                FROM cycle_pooled_review cpr
                INNER JOIN review_group_cycle rgc ON rgc.id = cpr.review_group_cycle_id
                GROUP BY rgc.review_cycle_id
            ) counts ON counts.review_cycle_id = rc.id
            ORDER BY rc.created_timestamp DESC, rc.id DESC
            %s""".formatted(
                ReviewStatus.COMPLETE.ordinal(),
                ReviewStatus.ALLOCATED.ordinal(),
                ReviewStatus.SKIPPED.ordinal(),
                D.limit("1"));
        var query = createSQLQuery(sql);
        // Row layout follows registration order: the entity at index 0, then the four scalars at
        // indexes 1 to 4, as read back below.
        query.addEntity("rc", ReviewCycle.class);
        query.addScalar("total_reviews", StandardBasicTypes.INTEGER);
        query.addScalar("complete_reviews", StandardBasicTypes.INTEGER);
        query.addScalar("allocated_reviews", StandardBasicTypes.INTEGER);
        query.addScalar("skipped_reviews", StandardBasicTypes.INTEGER);
        params.applyParams(query);

        List<Object[]> results = (List<Object[]>) query.list();
        // Null only when no review cycle exists at all, since the left join keeps every cycle.
        if (results.isEmpty()) {
            return null;
        }
        Object[] row = results.getFirst();
        return new ReviewCycleWithCounts((ReviewCycle)row[0], (Integer)row[1], (Integer)row[2], (Integer)row[3], (Integer)row[4]);
    }

    public void saveNextReviewCycle(ReviewCycle next) {
        save(next);
    }

    /**
     * Lists one page of cycles matching the filters; the paging rules are enforced in
     * setupQueryForReportItems.
     */
    public List<ReviewCycle> findCycles(ReviewCycle closest, Date startedBefore, Date startedAfter,
                                       Date endedBefore, Date endedAfter, CycleStatus status, Integer offset, int max,
                                       Long lastSeenId, RecordingReviewReportsCycleOrder order, boolean descending) {
        SQLQuery<ReviewCycle> query = setupQueryForReportItems(closest, startedBefore, startedAfter, endedBefore, endedAfter, status, offset, max, lastSeenId, order, descending);
        return query.list();
    }

    /**
     * Counts with the same prefix and predicates as findCycles but without ordering or paging, so
     * the result is the total across all pages.
     */
    public long countCycles(ReviewCycle closest, Date startedBefore, Date startedAfter,
                            Date endedBefore, Date endedAfter, CycleStatus status) {
        DaoUtil.ParamBuilder params = new DaoUtil.ParamBuilder(OwnedItemVisibility.FILTER_INCLUDE_ALL);
        StringBuilder sql = new StringBuilder(getSelectAndJoinsForReporting("count(rc.id)"));
        ComplianceDaoHelper.appendCommonPredicatesForCycles(sql, params, closest, startedBefore, startedAfter, endedBefore, endedAfter, status);
        SQLQuery<Long> query = createSQLQuery(sql.toString(), Long.class);
        params.applyParams(query);
        return query.uniqueResult();
    }

    private SQLQuery<ReviewCycle> setupQueryForReportItems(ReviewCycle closest, Date startedBefore, Date startedAfter,
                                                         Date endedBefore, Date endedAfter, CycleStatus status, Integer offset, int max,
                                                         Long lastSeenId, RecordingReviewReportsCycleOrder order, boolean descending) {
        // These asserts run only when assertions are enabled; otherwise an offset and a lastSeenId
        // given together are both applied.
        assert offset == null || lastSeenId == null;  // only one of offset or lastSeenId can be specified
        assert lastSeenId == null || order == RecordingReviewReportsCycleOrder.ID;  // if lastSeenId is specified, then the order must be ID

        DaoUtil.ParamBuilder params = new DaoUtil.ParamBuilder(OwnedItemVisibility.FILTER_INCLUDE_ALL);
        StringBuilder sql = new StringBuilder(getSelectAndJoinsForReporting("rc.*"));
        ComplianceDaoHelper.appendCommonPredicatesForCycles(sql, params, closest, startedBefore, startedAfter, endedBefore, endedAfter, status);
        // Keyset paging continues past the last id seen in the scan direction: descending from
        // lastSeenId 50 returns ids below 50, ascending returns ids above 50. The id is bound as a
        // parameter rather than written into the SQL.
        if (lastSeenId != null) {
            sql.append("AND rc.id ");
            sql.append(descending ? "<" : ">");
            sql.append(" ").append(params.addParam(lastSeenId.longValue())).append(" ");
        }
        ComplianceDaoHelper.appendOrderForReporting(sql, order, descending, "rc");
        SQLQuery<ReviewCycle> query = createSQLQuery(sql.toString(), ReviewCycle.class);
        // A null offset starts from the first row; max is applied either way, so it caps both
        // paging styles.
        if (offset != null) {
            query.setFirstResult(offset);
        }
        query.setMaxResults(max);
        params.applyParams(query);
        return query;
    }

    /**
     * The trailing space lets the helper's predicates and the keyset clause, which starts with
     * AND, be appended directly.
     */
    private String getSelectAndJoinsForReporting(String selectTarget) {
        return "SELECT " + selectTarget + " FROM review_cycle rc WHERE " + D._true() + " ";
    }
}
