/*
 * Reads the deletion state record as a single row.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.DeletionState;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class DeletionStateDao
        extends DAO<DeletionState> {

    public DeletionStateDao(DataSourceIdentity identity) {
        super(DeletionState.class, identity);
    }

    public DeletionState get() {
        // No predicates are added, so the query matches every row, and the unique lookup expects
        // the table to hold at most one.
        final JpaCriteriaQuery<DeletionState> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
        });
        return findUniqueByCriteria(query);
    }
}
