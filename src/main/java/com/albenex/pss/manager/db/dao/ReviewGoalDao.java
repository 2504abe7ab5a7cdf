/*
 * Looks up review goals, which are soft deleted through a deleted flag, either as plain entities
 * or paired with the number of their non-deleted review groups. The counted finders share
 * getBaseQuery, which builds a tuple query of goal and group count and then lets a QueryModifier
 * lambda add the where clause before the query runs on a session.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.recordingreview.ReviewGoal;

import jakarta.persistence.LockModeType;
import jakarta.persistence.Tuple;
import jakarta.persistence.criteria.JoinType;

import java.util.List;

import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaRoot;

public class ReviewGoalDao extends DAO<ReviewGoal> {

    public record ReviewGoalWithGroupCount(ReviewGoal reviewGoal, int groupCount) {}
    
    protected ReviewGoalDao(DataSourceIdentity ds) {
        super(ReviewGoal.class, ds);
    }

    /**
     * Returns null for a missing id and also for a goal marked deleted.
     */
    public ReviewGoal find(long id) {
        JpaCriteriaQuery<ReviewGoal> c = buildCriteriaQuery((cb, cq, r, predicates) -> {
            predicates.add(cb.equal(r.get("id"), id));
            predicates.add(cb.isFalse(r.get("deleted")));
        });
        List<ReviewGoal> results = findByCriteria(c, 1);
        return results.isEmpty() ? null : results.getFirst();
    }

    public ReviewGoalWithGroupCount findWithCount(long id) {
        var c = getBaseQuery((query, cb, rg) -> {
                query.where(cb.equal(rg.get("id"), id), cb.isFalse(rg.get("deleted")));
        });
        var results = getSession(false).createQuery(c).setMaxResults(1).getResultList();
        if (results.isEmpty()) {
            return null;
        } else {
            Tuple result = results.getFirst();
            // The group count arrives as a Long and is narrowed to int.
            return new ReviewGoalWithGroupCount(result.get("rg", ReviewGoal.class), result.get("count", Long.class).intValue());
        }
    }

    public List<ReviewGoalWithGroupCount> findAllWithCounts(boolean includeDeleted) {
        var c = getBaseQuery((query, cb, rg) -> {
            if (!includeDeleted)
                query.where(cb.isFalse(rg.get("deleted")));
        });
        return getSession(false).createQuery(c).getResultList().stream()
                .map(r -> new ReviewGoalWithGroupCount(r.get("rg", ReviewGoal.class), r.get("count", Long.class).intValue()))
                .toList();
    }

    public List<ReviewGoal> findByName(String name) {
        // Case-insensitive substring match that ignores the deleted flag; a percent sign or
        // underscore in name acts as a wildcard, and an empty name matches every goal.
        JpaCriteriaQuery<ReviewGoal> c = buildCriteriaQuery((cb, cq, r, predicates) -> predicates.add(cb.ilike(r.get("name"), "%" + name + "%")));
        return findByCriteria(c);
    }

    private JpaCriteriaQuery<Tuple> getBaseQuery(QueryModifier q) {
        var cb = getSession(false).getCriteriaBuilder();

        // We need to define two aliases here: one for the review goal object, and one for the group count.
        var cq = cb.createTupleQuery();

        // Now, define the criteria for the query.
        var rg = cq.from(ReviewGoal.class);
        // The deleted filter sits in the join's ON clause rather than WHERE, so a goal whose
        // groups are all deleted, or that has none, still appears, with a count of zero because
        // counting the joined group skips the null rows.
        var reviewGroupJoin = rg.join("reviewGroups", JoinType.LEFT);
        reviewGroupJoin.on(cb.isFalse(reviewGroupJoin.get("deleted")));
        cq.select(cb.tuple(rg.alias("rg"), cb.count(reviewGroupJoin).alias("count")));
        // Grouping by the goal gives one row per goal, carrying the count of its joined groups.
        cq.groupBy(rg);
        // Runs last, after selection and grouping are fixed, so a modifier only needs to set the
        // where clause.
        q.update(cq, cb, rg);
        return cq;
    }

    public List<ReviewGoal> findAll(boolean includeDeleted) {
        return findAll(includeDeleted, false);
    }

    public List<ReviewGoal> findAll(boolean includeDeleted, boolean forUpdate) {
        JpaCriteriaQuery<ReviewGoal> c = buildCriteriaQuery((cb, cq, r, predicates) -> {
            if (!includeDeleted) {
                predicates.add(cb.isFalse(r.get("deleted")));
            }
        });
        // forUpdate takes a pessimistic write lock on the returned goals; otherwise they are read
        // without a lock.
        return forUpdate ? findByCriteria(c, LockModeType.PESSIMISTIC_WRITE, 0) : findByCriteria(c);
    }

    private interface QueryModifier {
        void update(JpaCriteriaQuery<Tuple> query, HibernateCriteriaBuilder cb, JpaRoot<ReviewGoal> rg);
    }
}
