/*
 * Reads review-group cycles together with tallies of their pooled reviews. A single cycle loads
 * through a criteria query with eager fetches. The methods that return tallies build native SQL: a
 * where clause is composed, getReviewGroupCycleFetch wraps it with the shared joins from getJoins,
 * and setupQueryForReviewGroupCycleCounts maps the aliases and scalar columns. Values go through a
 * DaoUtil.ParamBuilder, whose addParam returns placeholder text spliced into the SQL and whose
 * applyParams must run on the created query afterwards. Listing and counting share
 * appendPredicates, so both filter rows the same way.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewReportsCycleOrder;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.recordingreview.CycleStatus;
import com.albenex.pss.manager.model.recordingreview.ReviewCycle;
import com.albenex.pss.manager.model.recordingreview.ReviewGoal;
import com.albenex.pss.manager.model.recordingreview.ReviewGroup;
import com.albenex.pss.manager.model.recordingreview.ReviewGroupCycle;
import com.albenex.pss.manager.model.recordingreview.ReviewStatus;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.Date;
import java.util.List;

import org.hibernate.query.criteria.JpaFetch;
import org.hibernate.type.StandardBasicTypes;

public class ReviewGroupCycleDao extends DAO<ReviewGroupCycle> {

  /**
   * Holds one cycle with four tallies of its pooled reviews: all of them, and those with status
   * COMPLETE, ALLOCATED or SKIPPED. A cycle with no pooled reviews gets zeros, not nulls, because
   * the SQL coalesces them.
   */
  public record ReviewGroupCycleWithCounts(ReviewGroupCycle reviewGroupCycle,
                                    int total,
                                    int complete,
                                    int allocated,
                                    int skipped) {}

  public ReviewGroupCycleDao(DataSourceIdentity dataSourceIdentity) {
    super(ReviewGroupCycle.class, dataSourceIdentity);
  }

  /**
   * Loads one cycle by id and fetches its goal, its cycle, its group and the group's user in the
   * same query, so they can be used without further loads. The user fetch is nested under the
   * group fetch.
   */
  public ReviewGroupCycle get(long reviewGroupCycleId) {
    var query = buildCriteriaQuery((criteriaBuilder, criteriaQuery, from, whereClausePredicateList) -> {
      from.fetch("reviewGoal");
      from.fetch("reviewCycle");
      JpaFetch<Object,Object> reviewGroupApp = from.fetch("reviewGroup");
      reviewGroupApp.fetch("user");
      whereClausePredicateList.add(criteriaBuilder.equal(from.get("id"), reviewGroupCycleId));
    });
    return findUniqueByCriteria(query);
  }

  /**
   * Returns the cycle with its tallies, or null when no row matches. A row comes back only if all
   * inner joins succeed and the group's user appears as principal_id in pss_user_principals, so an
   * existing cycle can still give null. Only the first row is read.
   */
  public ReviewGroupCycleWithCounts getCounts(long reviewGroupCycleId) {
    var paramBuilder = new DaoUtil.ParamBuilder(OwnedItemVisibility.FILTER_INCLUDE_ALL);
    final var whereClause = String.format("EXISTS ( SELECT 1 FROM pss_user_principals pup WHERE pup.principal_id = rgu.id ) AND rgc.id = %s", paramBuilder.addParam(reviewGroupCycleId));
    final var sql = getReviewGroupCycleFetch(whereClause);
    final SQLQuery<?> query = createSQLQuery(sql);
    setupQueryForReviewGroupCycleCounts(query);
    paramBuilder.applyParams(query);
    // Index 0 is read as the cycle and indexes 1 to 4 as total, complete, allocated and skipped,
    // in the order setupQueryForReviewGroupCycleCounts registers the scalars. Reordering those
    // registrations would move counts into the wrong fields.
    final List<Object[]> results = (List<Object[]>) query.list();
    if (results.isEmpty()) {
      return null;
    }
    final var result = results.getFirst();
    return new ReviewGroupCycleWithCounts((ReviewGroupCycle) result[0],
      (Integer) result[1],
      (Integer) result[2],
      (Integer) result[3],
      (Integer) result[4]
    );
  }

  /**
   * Lists the started cycles, with tallies, of groups linked to the user through
   * pss_user_principals. The user id is unboxed with longValue, so a user without an id throws.
   * STARTED is written into the SQL as its ordinal, so reordering CycleStatus constants would
   * change which cycles match.
   */
  public List<ReviewGroupCycleWithCounts> getActiveReviewCyclesForUser(PssUserOrGroup user) {
    var paramBuilder = new DaoUtil.ParamBuilder(OwnedItemVisibility.FILTER_INCLUDE_ALL);
    final var whereClause = String.format("EXISTS ( SELECT 1 FROM pss_user_principals pup WHERE pup.user_id = %s AND pup.principal_id = rgu.id ) AND rc.cycle_status = %d", paramBuilder.addParam(user.getId().longValue()), CycleStatus.STARTED.ordinal());
    final var sql = getReviewGroupCycleFetch(whereClause);
    final SQLQuery<?> query = createSQLQuery(sql);
    setupQueryForReviewGroupCycleCounts(query);
    paramBuilder.applyParams(query);
    final List<Object[]> rows = (List<Object[]>) query.list();
    return rows.stream().map(row ->  new ReviewGroupCycleWithCounts((ReviewGroupCycle) row[0],
      (Integer) row[1],
      (Integer) row[2],
      (Integer) row[3],
      (Integer) row[4]
      )
    ).toList();
  }

  /**
   * Returns one page of cycles that pass every non-null filter. Paging is either by offset with
   * startIndex or by keyset with startId. The asserts allow only one of them and require ID
   * ordering for keyset paging, because an id comparison only continues a page correctly when rows
   * are sorted by id.
   */
  public List<ReviewGroupCycleWithCounts> findGroupCycles(OwnedItemVisibility ownedItemVisibility,
                                                   ReviewCycle reviewCycle,
                                                   List<ReviewGoal> reviewGoals,
                                                   List<ReviewGroup> reviewGroups,
                                                   ReviewGroupCycle reviewGroupCycle,
                                                   Date startedBefore,
                                                   Date startedAfter,
                                                   Date endedBefore,
                                                   Date endedAfter,
                                                   CycleStatus status,
                                                   Boolean targetMet,
                                                   Integer startIndex,
                                                   int pageSize,
                                                   Long startId,
                                                   RecordingReviewReportsCycleOrder orderBy,
                                                   boolean descending) {
    assert startIndex == null || startId == null;
    assert startId == null || orderBy == RecordingReviewReportsCycleOrder.ID;
    DaoUtil.ParamBuilder paramBuilder = new DaoUtil.ParamBuilder(OwnedItemVisibility.FILTER_INCLUDE_ALL);
    // Each predicate appended below begins with AND, so the clause is seeded with a leading
    // expression for the first one to follow.
    StringBuilder whereClause = new StringBuilder(D._true() + " ");

    appendPredicates(
      whereClause,
      paramBuilder,
      ownedItemVisibility,
      reviewGoals,
      reviewGroups,
      reviewCycle,
      reviewGroupCycle,
      startedBefore,
      startedAfter,
      endedBefore,
      endedAfter,
      status,
      targetMet);

    // With the previous page ending at id 40, ascending order adds rgc.id > 40 and descending
    // order adds rgc.id < 40, matching the ORDER BY direction.
    if (startId != null) {
      whereClause.append("AND rgc.id ");
      whereClause.append(descending ? "<" : ">");
      whereClause.append(" ").append(paramBuilder.addParam(startId.longValue())).append(" ");
    }

    StringBuilder queryStringBuilder = new StringBuilder(" ");
    ComplianceDaoHelper.appendOrderForReporting(queryStringBuilder, orderBy, descending, "rgc");

    // ORDER BY must follow the whole WHERE clause, so it is built separately and concatenated
    // last.
    final var sql = getReviewGroupCycleFetch(whereClause.toString()) + queryStringBuilder;
    final SQLQuery<?> query = createSQLQuery(sql);
    setupQueryForReviewGroupCycleCounts(query);
    if (startIndex != null) {
      query.setFirstResult(startIndex);
    }
    query.setMaxResults(pageSize);
    paramBuilder.applyParams(query);
    final List<Object[]> rows = (List<Object[]>) query.list();
    return rows.stream().map(row ->  new ReviewGroupCycleWithCounts((ReviewGroupCycle) row[0],
      (Integer) row[1],
      (Integer) row[2],
      (Integer) row[3],
      (Integer) row[4]
    )
    ).toList();

  }

  /**
   * Counts the cycles that findGroupCycles would return for the same filters across all pages,
   * ignoring paging and ordering. It reuses the full joins, including the tally subquery, because
   * the targetMet predicate refers to counts.complete and rg.target.
   */
  public long countGroupCycles(OwnedItemVisibility ownedItemVisibility,
                               ReviewCycle reviewCycle,
                               List<ReviewGoal> reviewGoals,
                               List<ReviewGroup> reviewGroups,
                               ReviewGroupCycle reviewGroupCycle,
                               Date startedBefore,
                               Date startedAfter,
                               Date endedBefore,
                               Date endedAfter,
                               CycleStatus status,
                               Boolean targetMet) {
    DaoUtil.ParamBuilder paramBuilder = new DaoUtil.ParamBuilder(OwnedItemVisibility.FILTER_INCLUDE_ALL);
    var sql = new StringBuilder(getSelectAndJoinsForCount());
    appendPredicates(
      sql,
      paramBuilder,
      ownedItemVisibility,
      reviewGoals,
      reviewGroups,
      reviewCycle,
      reviewGroupCycle,
      startedBefore,
      startedAfter,
      endedBefore,
      endedAfter,
      status,
      targetMet);
    final var query = createSQLQuery(sql.toString(), Long.class);
    paramBuilder.applyParams(query);

    return query.uniqueResult();
  }

  /**
   * The {alias.*} placeholders are expanded for the entity mappings registered in
   * setupQueryForReviewGroupCycleCounts. The aliases used here, in getJoins and in that method
   * must therefore agree.
   */
  private String getReviewGroupCycleFetch( String whereClause) {
    return String.format("""
       SELECT {rgc.*}, {rgr.*}, {rc.*}, {rgu.*}, {rg.*},
              COALESCE(counts.total, 0) as total_reviews,
              COALESCE(counts.complete, 0) as complete_reviews,
              COALESCE(counts.allocated, 0) as allocated_reviews,
              COALESCE(counts.skipped, 0) as skipped_reviews
       FROM review_group_cycle rgc %s WHERE %s""", getJoins(), whereClause);
  }

  private String getSelectAndJoinsForCount() {
    return String.format("""
      SELECT count(rgc.id)
        FROM review_group_cycle rgc %s WHERE %s """, getJoins(), D._true() + " ");
  }

  /**
   * The inner joins drop any cycle that lacks its group, cycle, goal or group user. The left join
   * on a per-cycle aggregate of cycle_pooled_review keeps cycles with no pooled reviews, whose
   * counts stay null until the callers coalesce them. Statuses are matched as ReviewStatus
   * ordinals, so the enum order must not change.
   */
  private String getJoins(){
    return "INNER JOIN review_group rgr ON rgr.id = rgc.review_group_id " +
      "INNER JOIN review_cycle rc ON rc.id = rgc.review_cycle_id " +
      "INNER JOIN review_goal rg ON rg.id = rgc.review_goal_id " +
      "INNER JOIN pss_user rgu ON rgu.id = rgr.user_id " +
      "LEFT JOIN ( " +
      "       SELECT cpr.review_group_cycle_id, " +
      "              COUNT(*) as total, " +
      "              SUM(CASE WHEN cpr.review_status = " + ReviewStatus.COMPLETE.ordinal() + " THEN 1 ELSE 0 END) AS complete, " +
      "              SUM(CASE WHEN cpr.review_status = " + ReviewStatus.ALLOCATED.ordinal() + " THEN 1 ELSE 0 END) AS allocated, " +
      "              SUM(CASE WHEN cpr.review_status = " + ReviewStatus.SKIPPED.ordinal() + " THEN 1 ELSE 0 END) AS skipped " +
      "              FROM cycle_pooled_review cpr" +
      "              GROUP BY cpr.review_group_cycle_id" +
      "         ) counts ON counts.review_group_cycle_id = rgc.id ";
  }

  /**
   * Maps rgc as the root entity, the four other aliases to their association paths, and the four
   * tally columns as integers. Every method that returns tallies calls this before listing
   * results.
   */
  private void setupQueryForReviewGroupCycleCounts(SQLQuery<?> query) {
    query.addEntity("rgc", ReviewGroupCycle.class);
    query.addJoin("rgr", "rgc.reviewGroup");
    query.addJoin("rg", "rgc.reviewGoal");
    query.addJoin("rc", "rgc.reviewCycle");
    query.addJoin("rgu", "rgr.user");
    query.addScalar("total_reviews", StandardBasicTypes.INTEGER);
    query.addScalar("complete_reviews", StandardBasicTypes.INTEGER);
    query.addScalar("allocated_reviews", StandardBasicTypes.INTEGER);
    query.addScalar("skipped_reviews", StandardBasicTypes.INTEGER);
  }

  /**
   * Appends the group-cycle filters, then the cycle filters, then the target check. The same
   * ParamBuilder is shared by all of them, so their placeholders are bound together later.
   */
  private void appendPredicates(StringBuilder sql,
                                DaoUtil.ParamBuilder paramBuilder,
                                OwnedItemVisibility ownedItemVisibility,
                                List<ReviewGoal> reviewGoals,
                                List<ReviewGroup> reviewGroups,
                                ReviewCycle reviewCycle,
                                ReviewGroupCycle reviewGroupCycle,
                                Date startedBefore,
                                Date startedAfter,
                                Date endedBefore,
                                Date endedAfter,
                                CycleStatus status,
                                Boolean targetMet) {

    ComplianceDaoHelper.appendCommonPredicatesForReviewGroupCycles(sql,
      paramBuilder,
      ownedItemVisibility,
      reviewGoals,
      reviewGroups,
      reviewGroupCycle);

      ComplianceDaoHelper.appendCommonPredicatesForCycles(sql,
      paramBuilder,
      reviewCycle,
      startedBefore,
      startedAfter,
      endedBefore,
      endedAfter,
      status);

    // A null targetMet adds no filter. Otherwise completed reviews are compared with the goal's
    // target: with a target of 10, 10 complete counts as met and 9 does not. A cycle with no
    // pooled reviews counts as 0 complete.
    if (targetMet != null) {
      final var operator = targetMet ?  ">=" : "<";
      sql.append("AND COALESCE(counts.complete, 0) ").append(operator).append(" ").append("rg").append(".target ");
    }
  }

}
