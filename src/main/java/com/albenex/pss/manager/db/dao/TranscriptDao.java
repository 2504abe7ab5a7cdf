/*
 * Reads transcripts by media id, media type, audio stream or owning job, with criteria built
 * through the shared DAO base. The list lookup by media routes its results through doFindAndInit,
 * which forces each transcript's job to load. The job-based lookups return entities as the base
 * query produces them, without that extra loading.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.transcription.Transcript;
import com.albenex.pss.manager.model.transcription.TranscriptJob;
import com.albenex.pss.manager.model.transcription.Transcript_;

import jakarta.persistence.criteria.CriteriaQuery;

import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.query.criteria.JpaCriteriaQuery;

public class TranscriptDao extends DAO<Transcript> {

    protected TranscriptDao(DataSourceIdentity dataSourceIdentity) {
        super(Transcript.class, dataSourceIdentity);
    }

    /**
     * A null audio stream index is treated as stream 0, so (42, type, null) matches the same
     * transcript as (42, type, 0). All three conditions must hold for a match.
     */
    public Transcript getByMediaIdAndType(Long mediaId, Transcript.TranscriptMediaType transcriptMediaType, Integer audioStreamIndex) {

        int streamIndex = audioStreamIndex == null ? 0 : audioStreamIndex;

        var criteria = buildCriteriaQuery(((criteriaBuilder, query, root, predicates) -> {
            predicates.add(
                    criteriaBuilder.and(
                            criteriaBuilder.equal(root.get(Transcript_.mediaId), mediaId),
                            criteriaBuilder.equal(root.get(Transcript_.mediaType), transcriptMediaType),
                            criteriaBuilder.equal(root.get(Transcript_.audioStreamIndex), streamIndex)
                    ));
        }));
        return findUniqueByCriteria(criteria);
    }

    public List<Transcript> getByMediaIdAndTypeOnly(Long mediaId, Transcript.TranscriptMediaType transcriptMediaType) {

        // A null media id short-circuits to an immutable empty list without touching the database.
        if (mediaId == null) {
            return List.of();
        }

        var criteria = buildCriteriaQuery(((criteriaBuilder, query, root, predicates) -> {
            predicates.add(
                    criteriaBuilder.and(
                            criteriaBuilder.equal(root.get(Transcript_.mediaId), mediaId),
                            criteriaBuilder.equal(root.get(Transcript_.mediaType), transcriptMediaType)
                    ));
        }));
        return doFindAndInit(criteria);
    }

    @Override
    public Transcript get(Long id) {
        return super.get(id);
    }

   /**
    * Returns the transcript entity itself, not an id, looked up as the unique transcript linked to
    * the given job.
    */
   public Transcript findMatchingTranscriptId(TranscriptJob transcriptJob) {
        JpaCriteriaQuery<Transcript> jpaCriteriaQuery = buildCriteriaQuery(((criteriaBuilder, query, root, predicates) -> {
            predicates.add(
                    criteriaBuilder.equal(root.get(Transcript_.transcriptJob), transcriptJob)
            );
        }));
        return findUniqueByCriteria(jpaCriteriaQuery);
    }

    /**
     * Matches on the same job condition as findMatchingTranscriptId but returns every linked
     * transcript. It does not force their jobs to load.
     */
    public List<Transcript> findForJob(TranscriptJob job) {
        return findByCriteria(buildCriteriaQuery(((criteriaBuilder, query, root, predicates) -> {
            predicates.add(criteriaBuilder.equal(root.get(Transcript_.transcriptJob), job));
        })));
    }

    /**
     * Runs the query, then forces each result's lazy transcript job to load before handing the
     * list back.
     */
    private List<Transcript> doFindAndInit(CriteriaQuery<Transcript> jpaCriteriaQuery) {
        List<Transcript> result = find(jpaCriteriaQuery);
        result.forEach(this::initialize);
        return result;
    }

    private void initialize(Transcript transcript) {
        if (transcript == null) {
            return;
        }
        // Hibernate.initialize loads the job association now, so callers reading it do not depend
        // on later lazy loading.
        Hibernate.initialize(transcript.getTranscriptJob());
    }
}
