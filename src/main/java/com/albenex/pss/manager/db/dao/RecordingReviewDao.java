/*
 * Reads recording reviews for the review workflow by building Hibernate criteria queries through
 * the inherited buildCriteriaQuery. Its callback receives the builder, the query, the
 * RecordingReview root and a predicate list to fill. The pending-review, count and owner queries
 * reach the owning user and cycle by inner-joining each review to its
 * recordingReviewUserReviewCycle. The pending and count queries add their cycle and user
 * conditions through the same private join helpers, so every query filters the same way. The count
 * queries project state and count into RecordingReviewStateCount rows, and the report query hands
 * its optional filters to RecordingReviewDaoUtil.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.recordingreview.RecordingReview;
import com.albenex.pss.manager.model.recordingreview.RecordingReviewCycle;
import com.albenex.pss.manager.model.recordingreview.RecordingReviewUserReviewCycle;
import com.albenex.pss.manager.model.recordingreview.RecordingReviewUserReviewCycle_;
import com.albenex.pss.manager.model.recordingreview.RecordingReview_;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewState;

import jakarta.persistence.criteria.JoinType;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaJoin;
import org.hibernate.query.criteria.JpaRoot;

public class RecordingReviewDao extends DAO<RecordingReview> {

    public RecordingReviewDao() {
        super(RecordingReview.class);
    }

    public void createRecordingReview(final RecordingReview recordingReview) {
        save(recordingReview);
    }

    public RecordingReview getRecordingReviewById(final long id) {
        return get(id);
    }

    /**
     * Returns PENDING reviews whose user review cycle belongs to both the given user and cycle,
     * ordered by id ascending so repeated calls list them in a stable order. A null argument makes
     * requireNonNull throw NullPointerException before any query is built.
     */
    public List<RecordingReview> getOutstandingReviewsForUser(
            final PssUserOrGroup user,
            final RecordingReviewCycle activeCycle
        ) {
        Objects.requireNonNull(user, "user is required");
        Objects.requireNonNull(activeCycle, "activeCycle is required");
        final JpaCriteriaQuery<RecordingReview> query = this.buildCriteriaQuery(
            (builder, criteria, recordingReviewRoot, predicates) -> {
                // The join is an inner join, so reviews without a user review cycle never appear;
                // the helper adds both the cycle id and the user id conditions.
                joinOnMatchingUserCycle(recordingReviewRoot, builder, predicates, user, activeCycle);
                predicates.add(builder.equal(recordingReviewRoot.get("state"), RecordingReviewState.PENDING));
                criteria.orderBy(builder.asc(recordingReviewRoot.get("id")));
            }
        );
        return findByCriteria(query);
    }

    /**
     * Counts the reviews in one user's share of a cycle, giving one RecordingReviewStateCount per
     * state present. States with no reviews give no row rather than a zero row. Example: 3 pending
     * and 2 complete reviews give the rows (PENDING, 3) and (COMPLETE, 2).
     */
    public List<RecordingReviewStateCount> getReviewCountsInUserCycle(
            final PssUserOrGroup ownerUser,
            final RecordingReviewCycle activeCycle
        ) {
        Objects.requireNonNull(ownerUser, "user is required");
        Objects.requireNonNull(activeCycle, "cycle is required");
        // select state, count(*) ... join on matching user/cycle ... group by state
        final JpaCriteriaQuery<RecordingReviewStateCount> query = this.buildCriteriaQuery(
            (builder, criteria, recordingReviewRoot, predicates) -> {
                joinOnMatchingUserCycle(recordingReviewRoot, builder, predicates, ownerUser, activeCycle);
                // The selection order, state then count, must match the RecordingReviewStateCount
                // constructor parameters (state, Long) that the result rows are built with.
                criteria.multiselect(
                    recordingReviewRoot.get("state"),
                    builder.count(recordingReviewRoot)
                );
                criteria.groupBy(recordingReviewRoot.get("state"));
            },
            RecordingReviewStateCount.class
        );
        return findByCriteria(query, RecordingReviewStateCount.class);
    }

    /**
     * Same grouping as getReviewCountsInUserCycle, but it covers every user's review cycle in the
     * given cycle, since only the cycle id condition is added.
     */
    public List<RecordingReviewStateCount> getReviewCountsInReviewCycle(final RecordingReviewCycle activeCycle) {
        Objects.requireNonNull(activeCycle, "cycle is required");
        // select state, count(*) ... join on user cycle ... group by state
        final JpaCriteriaQuery<RecordingReviewStateCount> query = this.buildCriteriaQuery(
            (builder, criteria, recordingReviewRoot, predicates) -> {
                joinOnMatchingUserCycleForCycle(recordingReviewRoot, builder, predicates, activeCycle);
                criteria.multiselect(
                    recordingReviewRoot.get("state"),
                    builder.count(recordingReviewRoot)
                );
                criteria.groupBy(recordingReviewRoot.get("state"));
            },
            RecordingReviewStateCount.class
        );
        return findByCriteria(query, RecordingReviewStateCount.class);
    }

    /**
     * Puts the cycle and user conditions on one join, so both must hold for the same user review
     * cycle row.
     */
    private void joinOnMatchingUserCycle(
            final JpaRoot<RecordingReview> recordingReviewRoot,
            final HibernateCriteriaBuilder builder,
            final Predicates predicates,
            final PssUserOrGroup owner,
            final RecordingReviewCycle activeCycle
        ) {
        final JpaJoin<Object, Object> recordingReviewUserReviewCycleJoin =
                joinOnMatchingUserCycleForCycle(recordingReviewRoot, builder, predicates, activeCycle);
            joinOnMatchingUserCycleForUser(recordingReviewUserReviewCycleJoin, builder, predicates, owner);
    }

    /**
     * Inner-joins the review to its user review cycle, requires that row's cycle id to equal
     * activeCycle's id, and returns the join so callers can add more conditions to it. Only the id
     * of activeCycle is read.
     */
    private JpaJoin<Object, Object> joinOnMatchingUserCycleForCycle(
            final JpaRoot<RecordingReview> recordingReviewRoot,
            final HibernateCriteriaBuilder builder,
            final Predicates predicates,
            final RecordingReviewCycle activeCycle
        ) {
        final JpaJoin<Object, Object> recordingReviewUserReviewCycleJoin =
                recordingReviewRoot.join("recordingReviewUserReviewCycle");
            predicates.add(builder.equal(
                    recordingReviewUserReviewCycleJoin
                            .get("recordingReviewCycle")
                            .get("id"),
                    activeCycle.getId()
            ));
        return recordingReviewUserReviewCycleJoin;
    }

    /**
     * The recordingReviewRoot parameter here is the user review cycle join handed in, not the
     * review root; the condition compares its user's id with the owner's id.
     */
    private void joinOnMatchingUserCycleForUser(
            final JpaJoin<Object, Object> recordingReviewRoot,
            final HibernateCriteriaBuilder builder,
            final Predicates predicates,
            final PssUserOrGroup owner
        ) {
        predicates
            .add(
                builder.equal(
                    recordingReviewRoot
                        .get("user")
                        .get("id"),
                    owner.getId()
                )
            );
    }

    /**
     * Result row of the grouped count queries; a null count passed to the constructor is stored as
     * 0 in the primitive field.
     */
    public static class RecordingReviewStateCount {
        public final RecordingReviewState state;

        public final long count;

        public RecordingReviewStateCount(final RecordingReviewState state, final Long count) {
            this.state = state;
            this.count = count == null ? 0 : count.longValue();
        }
    }

    /**
     * Every filter is optional: a null supervisor, operator or timestamp skips that filter, and
     * returnIncompleteReviews false keeps only COMPLETE reviews. With everything null and true,
     * all reviews are returned.
     */
    public List<RecordingReview> getReviewsForReports(
            final PssUserOrGroup supervisor,
            final PssUserOrGroup operator,
            final Date startTimestamp,
            final Date endTimestamp,
            final boolean returnIncompleteReviews
    ) {
        final JpaCriteriaQuery<RecordingReview> criteria = buildCriteriaQuery(
                (builder, hcriteria, recordingReviewRoot, predicates) -> {
                    // Left fetch joins load the result and the user review cycle together with
                    // each review, while reviews that lack either are still returned.
                    recordingReviewRoot.fetch("result", JoinType.LEFT);
                    recordingReviewRoot.fetch("recordingReviewUserReviewCycle", JoinType.LEFT);
                    // distinct collapses any repeated review rows the joins produce.
                    hcriteria.distinct(true);
                    final boolean filterOnSupervisor = supervisor != null;
                    final boolean filterOnStartOrEndTimestamp = startTimestamp != null || endTimestamp != null;
                    final boolean filterVideoFileOnOperator = operator != null;
                    // The cycle timestamps are reached through the user review cycle, so a
                    // timestamp filter needs this join even without a supervisor.
                    final boolean requiresJoinToUserReviewCycle = filterOnSupervisor || filterOnStartOrEndTimestamp;
                    final boolean requiresJoinToRecordingReviewCycle = filterOnStartOrEndTimestamp;
                    if (requiresJoinToUserReviewCycle) {
                        // This inner join is separate from the fetch join above and drops reviews
                        // without a user review cycle, but it is added only when a supervisor or
                        // timestamp filter needs it.
                        final JpaJoin<RecordingReview, RecordingReviewUserReviewCycle> userReviewCycleJoin =
                            recordingReviewRoot.join("recordingReviewUserReviewCycle");
                        if (filterOnSupervisor) {
                            RecordingReviewDaoUtil.appendFromUserReviewCycleForSupervisor(
                                userReviewCycleJoin,
                                predicates,
                                builder,
                                supervisor.getId()
                            );
                        }
                        if (requiresJoinToRecordingReviewCycle) {
                            RecordingReviewDaoUtil.appendFromRecordingReviewCycleForTimestamps(
                                userReviewCycleJoin,
                                predicates,
                                builder,
                                startTimestamp,
                                endTimestamp
                            );
                        }
                    }
                    // The operator filter is an EXISTS subquery on video files, which is why the
                    // query itself is passed and not a join.
                    if (filterVideoFileOnOperator) {
                        RecordingReviewDaoUtil.appendFromVideoFileForOperator(
                            recordingReviewRoot,
                            hcriteria,
                            predicates,
                            builder,
                            operator.getId()
                        );
                    }
                    if (!returnIncompleteReviews) {
                        RecordingReviewDaoUtil.appendWhereReviewStateIsComplete(recordingReviewRoot, predicates, builder);
                    }
                }
        );
        return findByCriteria(criteria);
    }

    /**
     * Returns the user of the review's user review cycle by selecting the user join in place of
     * the review. Typed metamodel attributes are used here instead of string attribute names.
     */
    public PssUserOrGroup getReviewOwner(final long id) {
        return findUniqueResult(
                buildCriteriaQuery(
                        (builder, criteria, recordingReviewRoot, predicates) -> {
                            final JpaJoin<RecordingReview, RecordingReviewUserReviewCycle> recordingReviewUserReviewCycleJoin =
                                recordingReviewRoot.join(RecordingReview_.recordingReviewUserReviewCycle);
                            final JpaJoin<RecordingReviewUserReviewCycle, PssUserOrGroup> pssUserOrGroupJoin =
                                recordingReviewUserReviewCycleJoin.join(RecordingReviewUserReviewCycle_.user);
                            criteria.select(pssUserOrGroupJoin);
                            predicates.add(
                                builder.equal(
                                    recordingReviewRoot.get("id"),
                                    id
                                )
                            );
                        },
                        PssUserOrGroup.class
                )
        );
    }

}
