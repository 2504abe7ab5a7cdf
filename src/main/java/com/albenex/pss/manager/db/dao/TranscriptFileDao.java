/*
 * Returns transcript files stored in one file space, optionally narrowed by an id condition
 * supplied by the caller.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.db.ObjectIdCriteria;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.transcription.TranscriptFile;
import com.albenex.pss.manager.model.transcription.TranscriptFile_;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class TranscriptFileDao extends DAO<TranscriptFile> {

    protected TranscriptFileDao(DataSourceIdentity dataSourceIdentity) {
        super(TranscriptFile.class, dataSourceIdentity);
    }

    public List<TranscriptFile> find(FileSpace fileSpace, int maxResults, ObjectIdCriteria idCriteria) {

        JpaCriteriaQuery<TranscriptFile> jpaCriteriaQuery = buildCriteriaQuery(((criteriaBuilder, query, root, predicates) -> {
            predicates.add(criteriaBuilder.equal(root.get(TranscriptFile_.fileSpace), fileSpace));
            // Without idCriteria every file in the space matches. With it, the caller's predicate
            // is applied to the file id path. Results are capped at maxResults, and no ordering is
            // set here.
            if (idCriteria != null) {
                predicates.add(idCriteria.getPredicate(criteriaBuilder, query, root.get(TranscriptFile_.id)));
            }
        }));

        return findByCriteria(jpaCriteriaQuery, maxResults);
    }
}
