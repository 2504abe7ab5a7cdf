package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.GridWorker;

/**
 * Data access for the grid workers recorded in the database.
 */
public class GridWorkerDao extends DAO<GridWorker> {

	public GridWorkerDao(DataSourceIdentity identity) {
		super(GridWorker.class, identity);
	}

	/**
	 * Looks up the worker by primary key; null when there is none.
	 */
	public GridWorker find(long workerId) {
		return findUniqueByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get("id"), workerId));
		}));
	}
}
