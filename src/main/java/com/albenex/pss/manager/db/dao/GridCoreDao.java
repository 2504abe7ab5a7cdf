package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.GridCore;

import java.util.List;

/**
 * Data access for the grid cores recorded in the database.
 */
public class GridCoreDao extends DAO<GridCore> {

	public GridCoreDao(DataSourceIdentity identity) {
		super(GridCore.class, identity);
	}

	/**
	 * Looks up the core by primary key; null when there is none.
	 */
	public GridCore find(long coreId) {
		return findUniqueByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get("id"), coreId));
		}));
	}

	/**
	 * Excludes only cores whose address is exactly the empty string.
	 */
	public List<GridCore> findAllWithWsAddresses() {
		return findByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.notEqual(root.get("wsAddress"), ""));
		}));
	}
}
