/*
 * Reads self-service profiles, either one by id through the inherited get or all of them sorted by
 * orderIndex.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.selfservice.SelfServiceProfile;
import com.albenex.pss.manager.model.selfservice.SelfServiceProfile_;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class SelfServiceProfileDao extends DAO<SelfServiceProfile>{
    public SelfServiceProfileDao(DataSourceIdentity connectionId) {
        super(SelfServiceProfile.class, connectionId);
    }

    /**
     * Delegates straight to the inherited get(long).
     */
    public SelfServiceProfile getById(long id) {
        return get(id);
    }

    /**
     * No predicates are added, so every profile is returned, lowest orderIndex first.
     */
    public List<SelfServiceProfile> findAllByIndexOrder() {
        JpaCriteriaQuery<SelfServiceProfile> query = buildCriteriaQuery((builder, q, selfServiceProfile, predicates) -> {
            q.orderBy(builder.asc(selfServiceProfile.get(SelfServiceProfile_.orderIndex)));
        });
        return findByCriteria(query);
    }
}
