/*
 * Reads review groups, using criteria queries for simple lookups and native SQL for reporting.
 * findGroups and streamReviews share setupQueryForReportItems. It starts from
 * getSelectAndJoinsForReporting, adds filters through appendPredicates, then optional keyset or
 * offset paging and the ordering, and finally binds parameters. countReviews reuses the same
 * select text and predicates with a count target, so its total matches the listed rows. Deleted
 * groups are excluded only where a method adds the deleted check.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewReportsGroupOrder;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.recordingreview.ReviewGoal;
import com.albenex.pss.manager.model.recordingreview.ReviewGroup;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.util.CollectionUtil;

import jakarta.persistence.LockModeType;

import java.util.List;

import org.hibernate.ScrollMode;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaJoin;
import org.hibernate.type.StandardBasicTypes;

public class ReviewGroupDao extends DAO<ReviewGroup> {
    protected ReviewGroupDao(DataSourceIdentity dataSourceIdentity) {
        super(ReviewGroup.class, dataSourceIdentity);
    }

    /**
     * Passes a null search spec, so every non-deleted group of the goal is returned without
     * paging.
     */
    public List<ReviewGroup> findAllForGoal(ReviewGoal reviewGoal) {
        return findForGoal(reviewGoal, null);
    }

    /**
     * Lists the goal's non-deleted groups sorted by their user's username, with id as a second key
     * so that groups sharing a username keep a fixed order across pages. A null searchSpec returns
     * all matches. The user join is inner, so a group without a user is left out.
     */
    public List<ReviewGroup> findForGoal(ReviewGoal reviewGoal, PagedSearchSpec searchSpec) {
        JpaCriteriaQuery<ReviewGroup> query = buildCriteriaQuery((criteriaBuilder, criteriaQuery, from, whereClausePredicateList) -> {
            whereClausePredicateList.add(criteriaBuilder.equal(from.get("reviewGoal"), reviewGoal));
            whereClausePredicateList.add(criteriaBuilder.isFalse(from.get("deleted")));
            JpaJoin<Object, Object> reviewUserJoin = from.join("user");
            criteriaQuery.orderBy(criteriaBuilder.asc(reviewUserJoin.get("username")), criteriaBuilder.asc(from.get("id")));
            if (searchSpec != null) {
                criteriaQuery.offset(searchSpec.getStartIndex());
                criteriaQuery.fetch(searchSpec.getPageSize());
            }
        });
        return findByCriteria(query);
    }

    /**
     * Finds a group by id whatever its deleted flag, returning null when none exists.
     */
    public ReviewGroup getById(long groupId) {
        JpaCriteriaQuery<ReviewGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, whereClausePredicateList) -> {
            whereClausePredicateList.add(builder.equal(root.get("id"), groupId));
        });

        var results = findByCriteria(query);
        return results.isEmpty() ? null : results.getFirst();
    }

    /**
     * Like getById, but the group must also belong to the given goal and not be deleted, so a
     * group under another goal gives null.
     */
    public ReviewGroup find(ReviewGoal reviewGoal, long groupId) {
        JpaCriteriaQuery<ReviewGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, whereClausePredicateList) -> {
            whereClausePredicateList.add(builder.equal(root.get("reviewGoal"), reviewGoal));
            whereClausePredicateList.add(builder.equal(root.get("id"), groupId));
            whereClausePredicateList.add(builder.isFalse(root.get("deleted")));
        });

        var results = findByCriteria(query);
        return results.isEmpty() ? null : results.getFirst();
    }

    public List<ReviewGroup> findAll(boolean includeInactive) {
        return findAll(includeInactive, false);
    }

    /**
     * When lock is set, rows are read with a pessimistic write lock held by the surrounding
     * transaction. With includeInactive false, only groups not flagged deleted are kept.
     */
    public List<ReviewGroup> findAll(boolean includeInactive, boolean lock) {
        JpaCriteriaQuery<ReviewGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, whereClausePredicateList) -> {
            if (!includeInactive) {
                whereClausePredicateList.add(builder.isFalse(root.get("deleted")));
            }
        });
        return lock ? findByCriteria(query, LockModeType.PESSIMISTIC_WRITE, 0) : findByCriteria(query);
    }

    /**
     * Does a case-insensitive substring match on the username: "bob" matches "Bobby", and any % or
     * _ inside the term acts as a wildcard. Deleted groups are not filtered out.
     */
    public List<ReviewGroup> findByName(String searchTerm) {
        JpaCriteriaQuery<ReviewGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, whereClausePredicateList) -> {
            JpaJoin<Object, Object> reviewUserJoin = root.join("user");
            whereClausePredicateList.add(builder.ilike(reviewUserJoin.get("username"), "%" + searchTerm + "%"));
        });
        return findByCriteria(query);
    }

    public List<ReviewGroup> findGroups(OwnedItemVisibility ownedItemVisibility,
                                         List<ReviewGoal> reviewGoals,
                                         List<ReviewGroup> reviewGroups,
                                         List<String> groupNames,
                                         Integer startIndex,
                                         Integer pageSize,
                                         Long startId,
                                         RecordingReviewReportsGroupOrder orderBy,
                                         boolean descending ) {

        final var query = setupQueryForReportItems(ownedItemVisibility,
            reviewGoals,
            reviewGroups,
            groupNames,
            startIndex,
            pageSize,
            startId,
            orderBy,
            descending);
        return query.list();
    }

    /**
     * Counts the groups the report would list for the same filters, ignoring paging and order.
     */
    public long countReviews(OwnedItemVisibility ownedItemVisibility,
                              List<ReviewGoal> reviewGoals,
                              List<ReviewGroup> reviewGroups,
                              List<String> groupNames) {

        DaoUtil.ParamBuilder paramBuilder = new DaoUtil.ParamBuilder(ownedItemVisibility);
        StringBuilder sql = new StringBuilder(getSelectAndJoinsForReporting("count(rgr.id)"));
        appendPredicates(sql, paramBuilder, ownedItemVisibility, reviewGoals, reviewGroups, groupNames);

        final var query = createSQLQuery(sql.toString(), Long.class);
        paramBuilder.applyParams(query);

        return query.uniqueResult();
    }

    /**
     * Runs the same query as findGroups but scrolls forward only, passing each group to the
     * processor instead of building the whole list in memory.
     */
    public void streamReviews(OwnedItemVisibility ownedItemVisibility,
                              QueryResultProcessor<ReviewGroup> queryResultProcessor,
                              List<ReviewGoal> reviewGoals,
                              List<ReviewGroup> reviewGroups,
                              List<String> groupNames,
                              Integer startIndex,
                              Integer pageSize,
                              Long startId,
                              RecordingReviewReportsGroupOrder orderBy,
                              boolean descending) {
        final var query = setupQueryForReportItems(ownedItemVisibility,
            reviewGoals,
            reviewGroups,
            groupNames,
            startIndex,
            pageSize,
            startId,
            orderBy,
            descending);
        processResultsWithNoJoins(query.scroll(ScrollMode.FORWARD_ONLY), queryResultProcessor);
    }

    /**
     * Keyset paging works here as in the cycle report: with startId 25, ascending order adds
     * rgr.id > 25 and descending order adds rgr.id < 25. All predicates must be appended before
     * the ordering, which ends the statement text.
     */
    private SQLQuery<ReviewGroup> setupQueryForReportItems(OwnedItemVisibility ownedItemVisibility,
                                                             List<ReviewGoal> reviewGoals,
                                                             List<ReviewGroup> reviewGroups,
                                                             List<String> groupNames,
                                                             Integer startIndex,
                                                             Integer pageSize,
                                                             Long startId,
                                                             RecordingReviewReportsGroupOrder orderBy,
                                                             boolean descending) {

        assert startIndex == null || startId == null;
        assert startId == null || orderBy == RecordingReviewReportsGroupOrder.ID;
        DaoUtil.ParamBuilder paramBuilder = new DaoUtil.ParamBuilder(OwnedItemVisibility.FILTER_INCLUDE_ALL);
        StringBuilder sql = new StringBuilder(getSelectAndJoinsForReporting("{rgr.*}, {rg.*}, {rgu.*} "));
        appendPredicates(sql, paramBuilder, ownedItemVisibility, reviewGoals, reviewGroups, groupNames);

        if (startId != null) {
            sql.append("AND rgr.id ");
            sql.append(descending ? "<" : ">");
            sql.append(" ").append(paramBuilder.addParam(startId.longValue())).append(" ");
        }

        appendOrderForReporting(sql, orderBy, descending);

        // The goal and user are mapped as joins of the group, and the transformer keeps only tuple
        // element 0, so callers receive ReviewGroup objects alone.
        final SQLQuery<ReviewGroup> query = createSQLQuery(sql.toString())
            .addEntity("rgr", ReviewGroup.class)
            .addJoin("rg", "rgr.reviewGoal")
            .addJoin("rgu", "rgr.user")
            .setTupleTransformer((tuples, aliases) -> (ReviewGroup) tuples[0]);
        if (startIndex != null) {
            query.setFirstResult(startIndex);
        }
        // A null pageSize sets no limit, so every remaining row is returned.
        if (pageSize != null) {
            query.setMaxResults(pageSize);
        }
        paramBuilder.applyParams(query);
        return query;
    }

    /**
     * selectTarget is either the count expression or the entity placeholders, so counting and
     * listing share one FROM, join and WHERE text. The WHERE is seeded so that each appended
     * predicate can begin with AND.
     */
    private String getSelectAndJoinsForReporting(String selectTarget) {
        final var join = "rg";
        //noinspection TextBlockMigration
        return "SELECT " + selectTarget + " FROM review_group rgr " +
            "INNER JOIN review_goal " + join + " ON rgr." + "review_goal" + "_id = " + join + ".id " +
            "INNER JOIN pss_user rgu ON rgr.user_id = rgu.id " +
            "WHERE " + D._true() + " ";
    }


    private void appendPredicates(StringBuilder sql,
                                  DaoUtil.ParamBuilder paramBuilder,
                                  OwnedItemVisibility ownedItemVisibility,
                                  List<ReviewGoal> reviewGoals,
                                  List<ReviewGroup> reviewGroups,
                                  List<String> groupNames) {

        ComplianceDaoHelper.appendCommonPredicatesForReviewGroups(
          sql,
          paramBuilder,
          ownedItemVisibility,
          reviewGoals,
          reviewGroups);

        // A null or empty groupNames list adds no username filter. Otherwise the names are bound
        // as one string list parameter for IN.
        if (!CollectionUtil.isEmpty(groupNames)) {
            sql.append("AND rgu.username IN ")
                .append(paramBuilder.addParam(groupNames, StandardBasicTypes.STRING))
                .append(" ");
        }
    }

    /**
     * Orders by group id or username, ascending unless DESC is added. A null orderBy throws from
     * the switch. Keyset paging depends on the ID ordering.
     */
    private static void appendOrderForReporting(StringBuilder queryStringBuilder,
                                                RecordingReviewReportsGroupOrder orderBy,
                                                boolean descending) {
        queryStringBuilder.append("ORDER BY ");
        switch (orderBy) {
            case ID -> queryStringBuilder
                .append("rgr.id ");
            case NAME -> queryStringBuilder
                .append("rgu.username ");
        }

        if (descending) {
            queryStringBuilder.append("DESC ");
        }

    }
}
