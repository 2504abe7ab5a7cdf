package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.DeviceDeleted;
import com.albenex.pss.manager.model.DockController;

import java.util.List;

/**
 * Data access for the dock controllers known to this site.
 */
public class DockControllerDao extends DAO<DockController> {

	public DockControllerDao() {
		super(DockController.class);
	}

	/**
	 * The dock controllers that are not deleted.
	 */
	public List<DockController> getCurrent() {
		return findByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get("deleted"), DeviceDeleted.VISIBLE));
		}));
	}

	/**
	 * The dock controllers whose stored state says they are connected.
	 */
	public List<DockController> getAllDockControllersRecordedAsConnected() {
		return findByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.isTrue(root.<Boolean>get("connected")));
		}));
	}

	/**
	 * The dock controller with the did; null when there is none.
	 */
	public DockController findByDid(String did) {
		return findUniqueByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get("did"), did));
		}), 1);
	}

	/**
	 * The dock controllers with the short id; several may share one.
	 */
	public List<DockController> findByShortId(String shortId) {
		return findByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get("shortId"), shortId));
		}));
	}
}
