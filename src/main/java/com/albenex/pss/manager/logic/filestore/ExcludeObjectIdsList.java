package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.db.ObjectIdCriteria;
import com.albenex.pss.manager.db.dao.ObjectListDao;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;

import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;

/**
 * A batch of object ids kept in the object id list table, so that queries can leave out the
 * objects already handled. Each list has its own batch id; close removes the batch.
 */
public class ExcludeObjectIdsList implements ObjectIdCriteria {

    private final Logic logic;
    private final int batchId;
    private int size;

    public ExcludeObjectIdsList(Logic logic) {
        this.logic = logic;
        this.batchId = ObjectListDao.assignNextObjectListBatchId();
    }

    public int getBatchId() {
        return batchId;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void addId(long objectId) {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            ctxt.db.objectLists.addObjectId(batchId, objectId);
            ctxt.commit();
        }
        size++;
    }

    /**
     * Empties the list; the batch id stays in use.
     */
    public void clearList() {
        if (size == 0) {
            return;
        }
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            ctxt.db.objectLists.cleanupObjectListBatch(batchId);
            ctxt.commit();
        }
        size = 0;
    }

    /** Leaves out the ids in the list. */
    @Override
    public Predicate getPredicate(HibernateCriteriaBuilder builder, JpaCriteriaQuery<?> query, Path<Long> idPath) {
        return ObjectListDao.getIdNotInListCriteria(batchId, builder, query, idPath);
    }

    public void close() {
        clearList();
    }
}
