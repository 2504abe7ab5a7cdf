/*
 * Loads dashboard messages by id or as a newest-first list.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.DashboardMessage;
import com.albenex.pss.manager.model.DashboardMessage_;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class DashboardMessageDao
        extends DAO<DashboardMessage> {

    public DashboardMessageDao(DataSourceIdentity identity) {
        super(DashboardMessage.class, identity);
    }

    public DashboardMessage getById(long id) {
        return get(id);
    }

    /**
     * With includeDeleted false, only messages with no deletion timestamp are returned, so
     * soft-deleted ones are hidden. Either way they are sorted by creation time, newest first.
     */
    public List<DashboardMessage> findMessages(boolean includeDeleted) {
        JpaCriteriaQuery<DashboardMessage> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            if (!includeDeleted) {
                predicates.add(builder.isNull(root.get(DashboardMessage_.deletionTimeStamp)));
            }
            criteriaQuery.orderBy(builder.desc(root.get(DashboardMessage_.creationTimeStamp)));
        });
        return findByCriteria(query);
    }
}
