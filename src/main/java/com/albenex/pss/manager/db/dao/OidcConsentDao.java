/*
 * Finds an OIDC consent record by its consent key, optionally taking a write lock on the row.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.oidc.persistence.OidcConsentRecord;

import jakarta.persistence.LockModeType;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class OidcConsentDao extends DAO<OidcConsentRecord> {

	public OidcConsentDao(DataSourceIdentity identity) {
		super(OidcConsentRecord.class, identity);
	}

	public OidcConsentRecord findByKey(String key, boolean lock) {
		JpaCriteriaQuery<OidcConsentRecord> query = buildCriteriaQuery((cb, q, root, predicates) -> predicates
				.add(cb.equal(root.get("consentKey"), key)));
		// With lock set to true, the PESSIMISTIC_WRITE lock lasts until the transaction ends, so
		// another locking caller for the same key waits.
		return lock ? findUniqueByCriteria(query, LockModeType.PESSIMISTIC_WRITE) : findUniqueByCriteria(query);
	}

}
