/*
 * Looks up OIDC clients by client id or by numeric id, each with a write-locked variant, and
 * reports whether any client still references a given scope.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.oidc.configuration.OidcClient;
import com.albenex.pss.oidc.configuration.OidcClient_;
import com.albenex.pss.oidc.configuration.OidcScope;

import jakarta.persistence.LockModeType;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class OidcClientDao extends DAO<OidcClient> {
	public OidcClientDao(DataSourceIdentity identity) {
		super(OidcClient.class, identity);
	}

	public OidcClient findByClientId(String clientId) {
		JpaCriteriaQuery<OidcClient> query = buildCriteriaQuery((cb, q, root, predicates) -> predicates
				.add(cb.equal(root.get(OidcClient_.clientId), clientId)));
		OidcClient client = findUniqueByCriteria(query);
		// The Java equals check drops a row that the database matched without an exactly equal
		// value, such as one matched under a case-insensitive collation.
		return client != null && client.getClientId().equals(clientId) ? client : null;
	}

	public OidcClient findById(long id) {
		JpaCriteriaQuery<OidcClient> query = buildCriteriaQuery((cb, q, root, predicates) -> predicates
				.add(cb.equal(root.get("id"), id)));
		return findUniqueByCriteria(query);
	}

	public OidcClient findByIdLocked(long id) {
		JpaCriteriaQuery<OidcClient> query = buildCriteriaQuery((cb, q, root, predicates) -> predicates
				.add(cb.equal(root.get("id"), id)));
		// Holds a PESSIMISTIC_WRITE lock on the row until the transaction ends.
		return findUniqueByCriteria(query, LockModeType.PESSIMISTIC_WRITE);
	}

	public OidcClient findByClientIdLocked(String clientId) {
		JpaCriteriaQuery<OidcClient> query = buildCriteriaQuery((cb, q, root, predicates) -> predicates
				.add(cb.equal(root.get(OidcClient_.clientId), clientId)));
		OidcClient client = findUniqueByCriteria(query, LockModeType.PESSIMISTIC_WRITE);
		return client != null && client.getClientId().equals(clientId) ? client : null;
	}

	public boolean isScopeInUse(OidcScope scope) {
		// Joins each client to its scopes collection and counts the matches; any count above zero
		// means at least one client has the scope assigned.
		return countByCriteria((cb, q, root, predicates) -> predicates
				.add(cb.equal(root.join(OidcClient_.scopes), scope))) > 0;
	}
}
