/*
 * Finds transcript jobs by the video, clip or export job they came from, and overrides the base
 * get and exists methods. A job can reference its source video directly through originalVideoId or
 * through its list of video files. Video lookups therefore left-join that list and accept a match
 * on either. Most read paths pass results through initialize, which forces the lazy video file
 * collection to load, so callers receive jobs with their video files populated.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.transcription.Transcript;
import com.albenex.pss.manager.model.transcription.TranscriptJob;
import com.albenex.pss.manager.model.transcription.TranscriptJobVideoFile;
import com.albenex.pss.manager.model.transcription.TranscriptJobVideoFile_;
import com.albenex.pss.manager.model.transcription.TranscriptJob_;
import com.albenex.pss.manager.model.transcription.Transcript_;

import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaListJoin;
import org.hibernate.query.criteria.JpaRoot;
import org.hibernate.query.criteria.JpaSubQuery;

public class TranscriptJobDao extends DAO<TranscriptJob> {

    protected TranscriptJobDao(DataSourceIdentity dataSourceIdentity) {
        super(TranscriptJob.class, dataSourceIdentity);
    }

    /**
     * Calls the base get directly, so unlike the overridden get(Long) it does not force the video
     * files to load.
     */
    public TranscriptJob getById(Long id) {
        return super.get(id);
    }

    public List<TranscriptJob> findByOriginalVideoId(Long originalVideoId, int audioStreamIndex) {
        JpaCriteriaQuery<TranscriptJob> jpaCriteriaQuery = buildCriteriaQuery(((criteriaBuilder, query, root, predicates) -> {

            // The left join keeps jobs that have no video file rows, so they can still match on
            // originalVideoId.
            JpaListJoin<TranscriptJob, TranscriptJobVideoFile> videoFilesJoin = root.join(TranscriptJob_.videoFiles, JoinType.LEFT);

            // Two conditions are added. The audio stream must equal audioStreamIndex, and the id
            // must match either the job's original video or one of its joined video files.
            predicates.add(
                    criteriaBuilder.equal(root.get(TranscriptJob_.audioStreamIndex), audioStreamIndex),
                    criteriaBuilder.or(
                            criteriaBuilder.equal(root.get(TranscriptJob_.originalVideoId), originalVideoId),
                            criteriaBuilder.equal(videoFilesJoin.get(TranscriptJobVideoFile_.videoFileId), originalVideoId)
                    )
            );
            query.distinct(true);
        }));
        return doFindAndInit(jpaCriteriaQuery);
    }

    public TranscriptJob findByOriginalClipId(Long originalClipId, int audioStreamIndex) {
        JpaCriteriaQuery<TranscriptJob> jpaCriteriaQuery = buildCriteriaQuery(((criteriaBuilder, query, root, predicates) -> {
            predicates.add(criteriaBuilder.and(
                    criteriaBuilder.equal(root.get(TranscriptJob_.audioStreamIndex), audioStreamIndex),
                    criteriaBuilder.equal(root.get(TranscriptJob_.originalClipId), originalClipId)
            ));
        }));
        // The unique lookup expects at most one job per clip and stream. initialize returns early
        // on a null result.
        TranscriptJob result = findUniqueByCriteria(jpaCriteriaQuery);
        initialize(result);
        return result;
    }

    public List<TranscriptJob> findByClipId(Long clipId) {
        JpaCriteriaQuery<TranscriptJob> jpaCriteriaQuery = buildCriteriaQuery(((criteriaBuilder, query, root, predicates) -> {

            // The subquery collects the ids of jobs that own a transcript whose media id is the
            // clip id. For example, a transcript with mediaId 9 pulls its job into findByClipId(9)
            // even when that job's originalClipId differs.
            JpaSubQuery<Long> subquery = query.subquery(Long.class);
            JpaRoot<Transcript> transcriptRoot = subquery.from(Transcript.class);

            subquery.select(transcriptRoot.get(Transcript_.transcriptJob).get(TranscriptJob_.id))
                    .where(criteriaBuilder.equal(transcriptRoot.get(Transcript_.mediaId), clipId));

            predicates.add(
                    criteriaBuilder.or(
                            criteriaBuilder.equal(root.get(TranscriptJob_.originalClipId), clipId),
                            root.get(TranscriptJob_.id).in(subquery)
                    )
            );

        }));
        return doFindAndInit(jpaCriteriaQuery);
    }

    private List<TranscriptJob> doFindAndInit(CriteriaQuery<TranscriptJob> jpaCriteriaQuery) {
        List<TranscriptJob> result = find(jpaCriteriaQuery);
        result.forEach(this::initialize);
        return result;
    }

    public TranscriptJob findByExportJobId(Long exportJobId) {
        JpaCriteriaQuery<TranscriptJob> jpaCriteriaQuery = buildCriteriaQuery(((criteriaBuilder, query, root, predicates) -> {
            predicates.add(
                    criteriaBuilder.equal(root.get(TranscriptJob_.exportJobId), exportJobId)
            );
        }));
        TranscriptJob result = findUniqueByCriteria(jpaCriteriaQuery);
        initialize(result);
        return result;
    }

    public List<TranscriptJob> findByVideoIds(Collection<Long> videoIds, Integer audioStreamIndex) {

        // Null or empty id collections return an immutable empty list without querying, which
        // keeps an IN clause with no values out of the SQL.
        if (videoIds == null || videoIds.isEmpty()) {
            return List.of();
        }

        JpaCriteriaQuery<TranscriptJob> jpaCriteriaQuery = buildCriteriaQuery(((criteriaBuilder, query, root, predicates) -> {
            var findQuery = Arrays.stream(createFindByVideoIdsPredicates(criteriaBuilder, root, videoIds, audioStreamIndex)).toList();
            predicates.add(
                    findQuery.toArray(Predicate[]::new)
            );
            // Distinct removes the repeated rows the left join yields when one job has several
            // matching video files. Ordering by createdAt descending puts the newest jobs first.
            query.distinct(true);
            query.orderBy(criteriaBuilder.desc(root.get(TranscriptJob_.createdAt)));
        }));
        return doFindAndInit(jpaCriteriaQuery);
    }

    public List<TranscriptJob> findByVideoIds(Collection<Long> videoIds) {
        return findByVideoIds(videoIds, null);
    }

    /**
     * Builds one or two predicates. With audioStreamIndex null, no stream condition is added, so
     * jobs on any stream match. For example, ids {5, 7} with a null index give only
     * "originalVideoId in (5, 7) or videoFileId in (5, 7)".
     */
    private Predicate[] createFindByVideoIdsPredicates(HibernateCriteriaBuilder builder, JpaRoot<TranscriptJob> root, Collection<Long> videoIds, Integer audioStreamIndex) {
        List<Predicate> predicates = new ArrayList<>();
        if (audioStreamIndex != null) {
            Predicate streamIndexPredicate = builder.equal(root.get(TranscriptJob_.audioStreamIndex), audioStreamIndex);
            predicates.add(streamIndexPredicate);
        }
        // The join is made on the caller's root, so the IN test on video file ids applies to the
        // rows of that same query.
        final JpaListJoin<TranscriptJob, TranscriptJobVideoFile> videoFilesJoin = root.join(TranscriptJob_.videoFiles, JoinType.LEFT);
        predicates.add(
                builder.or(
                        root.get(TranscriptJob_.originalVideoId).in(videoIds),
                        videoFilesJoin.get(TranscriptJobVideoFile_.videoFileId).in(videoIds)
                )
        );
        return predicates.toArray(new Predicate[0]);
    }

    @Override
    public boolean exists(Long id) {
        // Counts matching rows instead of loading the entity, so neither the job nor its video
        // files are fetched.
        long count = countByCriteria((builder, query, root, predicates) -> {
            predicates.add(
                    builder.equal(root.get(TranscriptJob_.id), id)
            );
        });
        return count > 0;
    }

    @Override
    public TranscriptJob get(Long id) {
        // Loads the job through the base get, then forces its video file collection to load. A
        // null result is skipped by initialize.
        TranscriptJob result = super.get(id);
        initialize(result);
        return result;
    }

    @Override
    public TranscriptJob get(TranscriptJob transcriptJob) {
        TranscriptJob result = get(transcriptJob.getId());
        initialize(result);
        return result;
    }

    private void initialize(TranscriptJob transcriptJob) {
        if (transcriptJob == null) {
            return;
        }
        Hibernate.initialize(transcriptJob.getVideoFiles());
    }
}
