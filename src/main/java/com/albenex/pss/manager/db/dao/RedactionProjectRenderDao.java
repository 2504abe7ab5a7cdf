/*
 * Looks up redaction project renders through criteria queries built by the base DAO: a single
 * render by export id, the newest render for a redacted clip, or all renders of one project.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.calipsa.RedactionProjectRender;
import com.albenex.pss.manager.model.calipsa.RedactionProjectRender_;
import com.albenex.pss.manager.model.calipsa.RedactionProject_;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class RedactionProjectRenderDao extends DAO<RedactionProjectRender> {

    public RedactionProjectRenderDao(final DataSourceIdentity dataSourceIdentity) {
        super(RedactionProjectRender.class, dataSourceIdentity);
    }

    public RedactionProjectRender findByExportId(final String exportId) {
        // Expects at most one render per export id, since the result is read as unique.
        JpaCriteriaQuery<RedactionProjectRender> criteriaQuery = buildCriteriaQuery((criteriaBuilder, query, renders, predicates) -> predicates.add(
                criteriaBuilder.equal(renders.get(RedactionProjectRender_.exportId), exportId)));
        return findUniqueByCriteria(criteriaQuery);
    }

    public RedactionProjectRender findLatestRenderedByRedactedClipId(final Long clipId) {
        JpaCriteriaQuery<RedactionProjectRender> criteriaQuery = buildCriteriaQuery(((criteriaBuilder, query, renders, predicates) -> {
            // Renders are ordered by redactedTimestamp, newest first, so that the first row is the
            // most recent render.
            predicates.add(criteriaBuilder.equal(renders.get(RedactionProjectRender_.redactedClip).get(RedactionProjectRender_.id), clipId));
            query.orderBy(criteriaBuilder.desc(renders.get(RedactionProjectRender_.redactedTimestamp)));
        }));
        List<RedactionProjectRender> results = findByCriteria(criteriaQuery);
        // Null is returned when the clip has no render, instead of throwing.
        if (results.isEmpty()) {
            return null;
        }
        // Take the latest edit/redaction
        return results.get(0);
    }

    public List<RedactionProjectRender> findByRedactionProjectId(final Long redactionProjectId) {
        // Matches renders through their project's id; the returned list is not explicitly ordered.
        JpaCriteriaQuery<RedactionProjectRender> criteriaQuery =
                buildCriteriaQuery((criteriaBuilder, query, renders, predicates) ->
                                           predicates.add(criteriaBuilder.equal(
                                                   renders.get(RedactionProjectRender_.redactionProject).get(RedactionProject_.id), redactionProjectId)));
        return findByCriteria(criteriaQuery);
    }
}
