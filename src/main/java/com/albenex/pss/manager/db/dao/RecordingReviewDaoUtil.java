/*
 * Static condition builders for RecordingReviewDao's report query. Each adds one predicate to the
 * caller's list, joining or sub-querying from the join or root it is given; the private
 * constructor blocks instances.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.recordingreview.RecordingReview;
import com.albenex.pss.manager.model.recordingreview.RecordingReviewUserReviewCycle;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewState;

import java.util.Date;

import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaJoin;
import org.hibernate.query.criteria.JpaRoot;
import org.hibernate.query.criteria.JpaSubQuery;

public class RecordingReviewDaoUtil {

    private RecordingReviewDaoUtil() { }

    /**
     * Requires the user review cycle's user id to equal supervisorId; in the report query this is
     * the supervisor filter.
     */
    static void appendFromUserReviewCycleForSupervisor(
            final JpaJoin<RecordingReview, RecordingReviewUserReviewCycle> from,
            final DAO.Predicates predicates,
            final HibernateCriteriaBuilder criteriaBuilder,
            final Long supervisorId) {
        predicates.add(criteriaBuilder.equal(
                from.get("user")
                        .get("id"),
                supervisorId
        ));
    }

    /**
     * Inner-joins the cycle and keeps only cycles that lie inside the window: start on or after
     * startTimestamp and end on or before endTimestamp. Example: a window from 10 to 20 keeps a
     * cycle from 12 to 18 but drops one from 12 to 25. A null bound adds no condition on that
     * side.
     */
    static void appendFromRecordingReviewCycleForTimestamps(
            final JpaJoin<RecordingReview, RecordingReviewUserReviewCycle> from,
            final DAO.Predicates predicates,
            final HibernateCriteriaBuilder criteriaBuilder,
            final Date startTimestamp,
            final Date endTimestamp
    ) {
        final JpaJoin<Object, Object> recordingReviewCycleJoin =
                from.join("recordingReviewCycle");
        if (startTimestamp != null) {
            predicates.add(criteriaBuilder.greaterThanOrEqualTo(
                    recordingReviewCycleJoin
                            .<Date>get("startTimestamp"),
                    startTimestamp
            ));
        }
        if (endTimestamp != null) {
            predicates.add(criteriaBuilder.lessThanOrEqualTo(
                    recordingReviewCycleJoin
                            .<Date>get("endTimestamp"),
                    endTimestamp
            ));
        }
    }

    static void appendFromVideoFileForOperator(
            final JpaRoot<RecordingReview> from,
            final JpaCriteriaQuery<RecordingReview> criteria,
            final DAO.Predicates predicates,
            final HibernateCriteriaBuilder criteriaBuilder,
            final Long operatorId
        ) {
        // Correlated subquery: a video file matches when its recordingIdentifier equals the outer
        // review's and its operator id equals operatorId.
        final JpaSubQuery<Long> subQuery = criteria.subquery(Long.class);
        final JpaRoot<VideoFile> videoFileRoot = subQuery.from(VideoFile.class);
        subQuery.select(videoFileRoot
                .<Long>get("id"));
        subQuery.where(
                criteriaBuilder.equal(
                        videoFileRoot
                                .get("recordingIdentifier"),
                        from
                                .get("recordingIdentifier")
                ),
                criteriaBuilder.equal(
                        videoFileRoot
                                .get("operator")
                                .get("id"),
                        operatorId
                )
        );
        // EXISTS keeps each review once, however many video files match it.
        predicates.add(criteriaBuilder.exists(subQuery));
    }

    /**
     * Restricts the results to COMPLETE reviews; the report query uses it when incomplete reviews
     * are not wanted.
     */
    static void appendWhereReviewStateIsComplete(
            final JpaRoot<RecordingReview> recordingReviewRoot,
            final DAO.Predicates predicates,
            final HibernateCriteriaBuilder builder
        ) {
        predicates.add(builder.equal(recordingReviewRoot.get("state"), RecordingReviewState.COMPLETE));
    }

}
