/*
 * Finds one NVR record by its nvrId string through a criteria query on the shared DAO base, with
 * no deletion filter.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.VideoEdgeNvr;
import com.albenex.pss.manager.model.VideoEdgeNvr_;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class VideoEdgeNvrDao extends DAO<VideoEdgeNvr> {

    public VideoEdgeNvrDao(DataSourceIdentity dataSourceIdentity) {
        super(VideoEdgeNvr.class, dataSourceIdentity);
    }

    /**
     * The nvrId must match exactly, and how more than one match is handled is left to
     * findUniqueByCriteria.
     */
    public VideoEdgeNvr findByNvrId(String nvrId) {
        JpaCriteriaQuery<VideoEdgeNvr> query = buildCriteriaQuery(
                (cb, cq, root, predicates) ->
                        predicates.add(cb.equal(root.get(VideoEdgeNvr_.nvrId), nvrId)));

        return findUniqueByCriteria(query);
    }
}
