/*
 * Looks up OIDC scopes by name or by id, either plainly or under a write lock.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.oidc.configuration.OidcScope;

import jakarta.persistence.LockModeType;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class OidcScopeDao extends DAO<OidcScope> {
	public OidcScopeDao(DataSourceIdentity identity) {
		super(OidcScope.class, identity);
	}

	public OidcScope findByName(String name) {
		JpaCriteriaQuery<OidcScope> query = buildCriteriaQuery((cb, q, root, predicates) -> predicates
				.add(cb.equal(root.get("name"), name)));
		OidcScope scope = findUniqueByCriteria(query);
		// Rechecks the name with Java equals, so a row that the database matched but whose name is
		// not exactly equal gives null; e.g. a name differing only in case under a
		// case-insensitive collation.
		return scope != null && scope.getName().equals(name) ? scope : null;
	}

	public OidcScope findById(long id) {
		JpaCriteriaQuery<OidcScope> query = buildCriteriaQuery((cb, q, root, predicates) -> predicates
				.add(cb.equal(root.get("id"), id)));
		return findUniqueByCriteria(query);
	}

	public OidcScope findByIdLocked(long id) {
		JpaCriteriaQuery<OidcScope> query = buildCriteriaQuery((cb, q, root, predicates) -> predicates
				.add(cb.equal(root.get("id"), id)));
		// The row stays locked with PESSIMISTIC_WRITE until the transaction ends.
		return findUniqueByCriteria(query, LockModeType.PESSIMISTIC_WRITE);
	}

	public OidcScope findByNameLocked(String name) {
		JpaCriteriaQuery<OidcScope> query = buildCriteriaQuery((cb, q, root, predicates) -> predicates
				.add(cb.equal(root.get("name"), name)));
		OidcScope scope = findUniqueByCriteria(query, LockModeType.PESSIMISTIC_WRITE);
		// Applies the same exact-name recheck as findByName after the row is locked.
		return scope != null && scope.getName().equals(name) ? scope : null;
	}
}
