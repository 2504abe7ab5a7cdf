/*
 * Loads GridMaster rows through the DAO base with criteria queries: one by id, or all with a
 * non-empty wsAddress.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.GridMaster;

import java.util.List;

public class GridMasterDao extends DAO<GridMaster> {

	public GridMasterDao() {
		super(GridMaster.class);
	}

	public GridMaster find(long masterId) {
		return getUniqueByCriteriaQuery(buildCriteriaQuery((criteriaBuilder, criteriaQuery, root) -> {
			criteriaQuery.where(
			        criteriaBuilder.equal(root.get("id"), masterId)
			);
		}));
	}
	
	/**
	 * SQL inequality is unknown for null, so rows with a null wsAddress are dropped as well.
	 */
	public List<GridMaster> findAllWithWsAddresses() {
		return getList(buildCriteriaQuery((criteriaBuilder, criteriaQuery, root) -> {
			criteriaQuery.where(
			        criteriaBuilder.notEqual(root.get("wsAddress"), "")
			);
		}));
	}
}
