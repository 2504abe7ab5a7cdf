/*
 * Queries keys marked shareable, either one key by fingerprint or a list filtered by a
 * case-insensitive description substring and optionally sorted.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.Key_;
import com.albenex.pss.util.StringUtil;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class KeyDao extends DAO<Key> {

	public KeyDao(DataSourceIdentity identity) {
		super(Key.class, identity);
	}
	public List<Key> findAllShareable(boolean sort) {
		// A null description skips the description filter, so every shareable key is returned.
		return findAllShareableByDescription(sort, null);
	}
	public List<Key> findAllShareableByDescription(boolean sort, String description) {
		JpaCriteriaQuery<Key> criteriaQuery = buildCriteriaQuery((cb, query, root, criteria) -> {
			criteria.add(cb.isTrue(root.get(Key_.shareable)));
			if (StringUtil.isNotEmpty(description)) {
				// The text is wrapped in % for a contains match, so any % or _ inside it also acts
				// as a wildcard; e.g. "cam" matches "Body Cam 2".
				criteria.add(cb.ilike(root.get(Key_.description), "%" + description + "%"));
			}
			if (sort) {
				// Id breaks ties between keys with equal descriptions, keeping the order stable
				// across calls.
				query.orderBy(cb.asc(root.get(Key_.description)),cb.asc(root.get(Key_.id)));
			}
		});
		return findByCriteria(criteriaQuery);
	}
	public Key findShareable(String fingerprint) {
		if (fingerprint == null) {
			return null;
		}
		JpaCriteriaQuery<Key> criteriaQuery = buildCriteriaQuery((cb, query, root, criteria) -> {
			criteria.add(cb.isTrue(root.get(Key_.shareable)));
			criteria.add(cb.equal(root.get(Key_.fingerprint), fingerprint));
		});
		return findUniqueByCriteria(criteriaQuery);
	}
}
