/*
 * Reads a transcript's segments in time order and deletes segments either by an id list or by
 * owning transcript. Both deletions build criteria the same way as the read and hand them to the
 * base findAndDeleteByCriteria.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.transcription.Transcript;
import com.albenex.pss.manager.model.transcription.TranscriptSegment;
import com.albenex.pss.manager.model.transcription.TranscriptSegment_;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class TranscriptSegmentDao extends DAO<TranscriptSegment> {

    protected TranscriptSegmentDao(DataSourceIdentity dataSourceIdentity) {
        super(TranscriptSegment.class, dataSourceIdentity);
    }

    public List<TranscriptSegment> findForTranscription(Transcript transcription) {
        JpaCriteriaQuery<TranscriptSegment> criteriaQuery = buildCriteriaQuery(((criteriaBuilder, query, root, predicates) -> {
            predicates.add(criteriaBuilder.equal(root.get(TranscriptSegment_.transcript), transcription));
            // Ascending startOffset keeps segments in playback order. Segments with equal offsets
            // have no defined order among themselves.
            query.orderBy(criteriaBuilder.asc(root.get(TranscriptSegment_.startOffset)));
        }));
        return findByCriteria(criteriaQuery);
    }

    public int deleteSegments(List<Long> segmentsForDeletion) {
        // An empty list returns 0 without a query. A null list throws NullPointerException here.
        if (segmentsForDeletion.isEmpty()) return 0;

        // The returned count is whatever findAndDeleteByCriteria reports for rows whose id is in
        // the list.
        JpaCriteriaQuery<TranscriptSegment> criteriaQuery = buildCriteriaQuery(((criteriaBuilder, query, root, predicates) -> predicates.add(
                root.get(TranscriptSegment_.id).in(segmentsForDeletion)
        )));
        return findAndDeleteByCriteria(100, criteriaQuery);
    }

    /**
     * Removes every segment belonging to the given transcript, using the same deletion path as
     * deleteSegments.
     */
    public int deleteAllSegmentsForTranscript(Transcript transcript) {
        JpaCriteriaQuery<TranscriptSegment> criteriaQuery = buildCriteriaQuery(((criteriaBuilder, query, root, predicates) -> predicates.add(
                criteriaBuilder.equal(root.get(TranscriptSegment_.transcript), transcript)
        )));
        return findAndDeleteByCriteria(100, criteriaQuery);
    }
}
