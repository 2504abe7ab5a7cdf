/*
 * Finds OIDC authorization records by key or by a stored token hash, and deletes expired records
 * in bounded, locked batches.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.oidc.persistence.OidcAuthorizationRecord;
import com.albenex.pss.oidc.persistence.OidcAuthorizationRecord_;

import jakarta.persistence.LockModeType;
import jakarta.persistence.criteria.Predicate;

import java.util.List;
import java.util.Map;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class OidcAuthorizationDao extends DAO<OidcAuthorizationRecord> {

	// token type -> attribute holding the hash of that token
	private static final Map<String, String> TOKEN_COLUMNS = Map.of(
			"state", "stateHash",
			"code", "codeHash",
			"access_token", "accessTokenHash",
			"id_token", "idTokenHash");

	public OidcAuthorizationDao(DataSourceIdentity identity) {
		super(OidcAuthorizationRecord.class, identity);
	}

	public OidcAuthorizationRecord findByKey(String key, boolean lock) {
		JpaCriteriaQuery<OidcAuthorizationRecord> query = buildCriteriaQuery((cb, q, root, predicates) -> predicates
				.add(cb.equal(root.get(OidcAuthorizationRecord_.authorizationKey), key)));
		// With lock set to true, the row is held under PESSIMISTIC_WRITE until the transaction
		// ends, so a second locking caller waits for the first.
		return lock ? findUniqueByCriteria(query, LockModeType.PESSIMISTIC_WRITE) : findUniqueByCriteria(query);
	}

	public OidcAuthorizationRecord findByTokenHash(String hash, String tokenType) {
		if (tokenType != null && !TOKEN_COLUMNS.containsKey(tokenType)) {
			return null;
		}
		JpaCriteriaQuery<OidcAuthorizationRecord> query = buildCriteriaQuery((cb, q, root, predicates) -> {
			// A null type ORs all four hash attributes; e.g. a hash stored as codeHash is found
			// without knowing its type.
			if (tokenType == null) {
				predicates.add(cb.or(TOKEN_COLUMNS.values().stream()
						.map(column -> cb.equal(root.get(column), hash))
						.toArray(Predicate[]::new)));
			} else {
				predicates.add(cb.equal(root.get(TOKEN_COLUMNS.get(tokenType)), hash));
			}
		});
		return findUniqueByCriteria(query);
	}

	public int purgeExpired(long now, int limit) {
		if (limit < 1 || limit > 100) {
			throw new IllegalArgumentException("OIDC purge batch must be between 1 and 100");
		}
		JpaCriteriaQuery<OidcAuthorizationRecord> query = buildCriteriaQuery((cb, q, root, predicates) -> {
			predicates.add(cb.lessThanOrEqualTo(root.get("expiresAt"), now));
			// Records are taken oldest expiry first, with id as tie-breaker, so repeated calls
			// work through the backlog in a fixed order.
			q.orderBy(cb.asc(root.get("expiresAt")), cb.asc(root.get("id")));
		});
		// At most limit rows are fetched, all write-locked; e.g. limit 50 with 120 expired records
		// deletes 50 and leaves 70 for later calls.
		List<OidcAuthorizationRecord> expired = getSession(true).createQuery(query)
				.setMaxResults(limit)
				.setLockMode(LockModeType.PESSIMISTIC_WRITE)
				.getResultList();
		int deleted = 0;
		for (OidcAuthorizationRecord record : expired) {
			delete(record);
			deleted++;
		}
		return deleted;
	}
}
