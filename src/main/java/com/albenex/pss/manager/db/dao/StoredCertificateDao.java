/*
 * Reads and bulk-removes stored certificates, their type-mapping rows and their private keys.
 * Typed lookups are criteria queries built through buildCriteriaQuery: each lambda fills a
 * predicate list and may set an ordering, and nearly all of them filter by type through
 * getTypePredicate. Bulk changes use native SQL over the certificate, certificate_type_mapping and
 * private_key tables, and bind enum sets as integer ordinals through getOrdinals. Deletions that
 * span chains of issued certificates remove mapping rows before certificate rows. They also order
 * the certificates so that each one is deleted before its issuer.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.security.StoredCertificateTypeMapping;
import com.albenex.pss.manager.model.security.StoredCertificateTypeMapping_;
import com.albenex.pss.manager.model.security.StoredCertificate_;
import com.albenex.pss.manager.model.security.StoredPrivateKeyType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;

import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaRoot;
import org.hibernate.query.criteria.JpaSetJoin;
import org.hibernate.type.StandardBasicTypes;

public class StoredCertificateDao extends DAO<StoredCertificate> {

	/**
	 * apply a specified limit when looping through certificates to delete
	 */
	static final int CERT_DELETION_BATCH_SIZE = 100;

	public StoredCertificateDao(DataSourceIdentity dataSourceIdentity) {
		super(StoredCertificate.class, dataSourceIdentity);
	}

	public StoredCertificate getById(long id) {
		return get(id);
	}

	/**
	 * A certificate qualifies only if it is not withdrawn, expires after expiresAfter and belongs
	 * to exactly the given operator, or to nobody when operator is null. It can also be required
	 * to have a key or to be marked issuing. Candidates are sorted so that the latest expiry comes
	 * first.
	 */
	public StoredCertificate findLive(StoredCertificateType certType,
									  PssUserOrGroup operator,
									  Instant expiresAfter,
									  Instant createdBefore,
									  boolean requirePrivateKey,
									  boolean requireIssuing) {
		JpaCriteriaQuery<StoredCertificate> query = getLiveCriteria(certType, operator, expiresAfter,
				createdBefore, requirePrivateKey, requireIssuing);
		return findUniqueByCriteria(query, 1);
	}

	/**
	 * Uses the same filter as findLive, except that the issuing flag is never required, and it
	 * returns every match, latest expiry first, rather than one.
	 */
	public List<StoredCertificate> findMultipleLive(StoredCertificateType certType,
														PssUserOrGroup operator,
														Instant expiresAfter,
														Instant createdBefore,
														boolean requirePrivateKey) {
		JpaCriteriaQuery<StoredCertificate> query = getLiveCriteria(certType, operator, expiresAfter,
				createdBefore, requirePrivateKey, false);
		return findByCriteria(query);
	}

	/**
	 * A null operator does not mean any user: it adds an is-null test, so only certificates owned
	 * by nobody match. expiresAfter is always bound into a strict greater-than test, while
	 * createdBefore is dropped when null. Example: with a null operator, requirePrivateKey true
	 * and requireIssuing false, the predicates are type, user is null, not withdrawn, key present
	 * and expiry after expiresAfter.
	 */
	private JpaCriteriaQuery<StoredCertificate> getLiveCriteria(StoredCertificateType certType,
																PssUserOrGroup operator,
																Instant expiresAfter,
																Instant createdBefore,
																boolean requirePrivateKey,
																boolean requireIssuing) {
		return buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(getTypePredicate(root, certType));
			if (operator != null) {
				predicates.add(builder.equal(root.get(StoredCertificate_.user), operator));
			} else {
				predicates.add(builder.isNull(root.get(StoredCertificate_.user)));
			}
			predicates.add(builder.isNull(root.get(StoredCertificate_.withdrawnDate)));
			if (requirePrivateKey) {
				predicates.add(builder.isNotNull(root.get(StoredCertificate_.privateKey)));
			}
			if (requireIssuing) {
				predicates.add(builder.isTrue(root.get(StoredCertificate_.issuing)));
			}
			predicates.add(builder.greaterThan(root.get(StoredCertificate_.expiryDate), expiresAfter));
			if (createdBefore != null) {
				predicates.add(builder.lessThan(root.get(StoredCertificate_.createdDate), createdBefore));
			}
			// With the latest expiry first, the certificate that stays valid longest leads the
			// results.
			criteriaQuery.orderBy(builder.desc(root.get(StoredCertificate_.expiryDate)));
		});
	}

	/**
	 * Finds the non-withdrawn certificates of the given type without a user and with a private key,
	 * other than the current one.
	 *
	 * @param current current root certificate
	 * @param type the type of the requested certificates
	 * @return the list of matching certificates
	 */
	public List<StoredCertificate> findOldLiveTrustRoot(StoredCertificate current, StoredCertificateType type) {
		JpaCriteriaQuery<StoredCertificate> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(getTypePredicate(root, type));
			predicates.add(builder.isNull(root.get(StoredCertificate_.user)));
			predicates.add(builder.isNull(root.get(StoredCertificate_.withdrawnDate)));
			predicates.add(builder.isNotNull(root.get(StoredCertificate_.privateKey)));
			// Excluding the current certificate by id leaves only the other live trust roots of
			// the type. current.getId() is read inside the lambda, so a null current fails.
			predicates.add(builder.notEqual(root.get(StoredCertificate_.id), current.getId()));
		});
		return findByCriteria(query);
	}

	/**
	 * Returns a list of StoredCertificate of type certType that are roots.
	 *
	 * @param certType the type of the requested certificates
	 * @param includeWithdrawn whether or not to include withdrawn certificates
	 * @return the list of matching certificates
	 */
	public List<StoredCertificate> findAllRoot(StoredCertificateType certType, boolean includeWithdrawn) {
		// Wraps the single type in a one-element set; Set.of throws NullPointerException for a
		// null type.
		return findAllRoot(Set.of(certType), includeWithdrawn);
	}

	/**
	 * Returns a list of StoredCertificate of the types provided that are roots.
	 *
	 * @param certType the types of the requested certificates
	 * @param includeWithdrawn whether or not to include withdrawn certificates
	 * @return the list of matching certificates
	 */
	public List<StoredCertificate> findAllRoot(Set<StoredCertificateType> certType, boolean includeWithdrawn) {
		JpaCriteriaQuery<StoredCertificate> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(getTypePredicate(root, certType));
			if (!includeWithdrawn) {
				predicates.add(builder.isNull(root.get(StoredCertificate_.withdrawnDate)));
			}
			// A root here is a certificate with no issuer. Withdrawn roots are kept only when
			// includeWithdrawn is true.
			predicates.add(builder.isNull(root.get(StoredCertificate_.issuer)));
		});

		return findByCriteria(query);
	}

	/**
	 * Returns a list of not-expired StoredCertificate of type certType which are also not withdrawn
	 *
	 * @param certType the type of the requested certificates
	 * @return the list of matching certificates
	 */
	public List<StoredCertificate> findAllValid(StoredCertificateType certType) {
		return findAllValid(Set.of(certType));
	}

	/**
	 * Returns a list of not-expired StoredCertificate of type in certTypes which are also not withdrawn
	 *
	 * @param certTypes the types of the requested certificates
	 * @return the list of matching certificates
	 */
	public List<StoredCertificate> findAllValid(Set<StoredCertificateType> certTypes) {
		// The current time is read from DateUtil.getInstant when the query is built, so valid
		// means expiring strictly after that moment and not withdrawn.
		JpaCriteriaQuery<StoredCertificate> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
				predicates.add(getTypePredicate(root, certTypes),
						builder.greaterThan(root.get(StoredCertificate_.expiryDate), DateUtil.getInstant()),
						builder.isNull(root.get(StoredCertificate_.withdrawnDate))
				));
		return findByCriteria(query);
	}

	/**
	 * Returns a list of not-expired StoredCertificate of type certType which are also not withdrawn
	 * and have keys
	 *
	 * @param certType the type of the requested certificates
	 * @param offset offset of top result
	 * @param limit max number of results
	 * @return the list of matching certificates
	 */
	public List<StoredCertificate> findValidWithKeyFrom(StoredCertificateType certType, int offset, int limit) {
		JpaCriteriaQuery<StoredCertificate> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->{
			// root.fetch with no join type makes an inner fetch join, so the private key and user
			// load in the same query, and certificates missing either one are left out.
			root.fetch("privateKey");
			root.fetch("user");
			predicates.add(getTypePredicate(root, certType),
					builder.greaterThan(root.get(StoredCertificate_.expiryDate), DateUtil.getInstant()),
					builder.isNull(root.get(StoredCertificate_.withdrawnDate))
			);
			// Paging with offset and limit walks the certificates from the latest expiry to the
			// earliest.
			criteriaQuery.orderBy(builder.desc(root.get(StoredCertificate_.expiryDate)));
		});
		return findByCriteria(query, limit, offset);
	}

	/**
	 * Returns a list of all (expired or otherwise) StoredCertificate of type certType which are not withdrawn.
	 *
	 * @param certType the type of the requested certificates
	 * @return the list of matching certificates
	 */
	public List<StoredCertificate> findAll(StoredCertificateType certType) {
		// Unlike findAllValid, there is no expiry test, so expired certificates that are not
		// withdrawn are returned too.
		JpaCriteriaQuery<StoredCertificate> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
				predicates.add(getTypePredicate(root, certType),
						builder.isNull(root.get(StoredCertificate_.withdrawnDate))
		));
		return findByCriteria(query);
	}

	/**
	 * Delete all certificates which are mapped to any of the given types in the certificate_type_mapping table
	 *
	 * @param types the type of certificates to be deleted
	 */
	public void deleteAllOfType(Set<StoredCertificateType> types) {
		// An empty set is refused with IllegalArgumentException before any query runs.
		if (types.isEmpty()) {
			throw new IllegalArgumentException("At least one certificate type must be provided");
		}

		// Fetch IDs and issuers of all matching certificates so we can remove children before issuers.
		SQLQuery<?> q = createSQLQuery("select c.id, c.issuer_id from certificate c " +
				"join certificate_type_mapping m on c.id = m.certificate_id " +
				"where m.certificate_type in (:types)");
		q.setParameterList("types", getOrdinals(types), StandardBasicTypes.INTEGER);

		// The select returns one row per matching mapping, so a certificate mapped to two of the
		// given types appears twice. row[0] is the certificate id and row[1] the issuer id, which
		// is null for roots; the casts expect both columns to come back as Long.
		@SuppressWarnings("unchecked")
		List<Object[]> rows = (List<Object[]>) q.list();
		if (rows.isEmpty()) {
			return;
		}

		// Build parent -> children mappings so the delete order can be derived from the DB data.
		LinkedHashSet<Long> certificateIds = new LinkedHashSet<>();
		HashMap<Long, java.util.List<Long>> childrenByIssuerId = new HashMap<>();
		for (Object[] row : rows) {
			Long certificateId = (Long) row[0];
			Long issuerId = (Long) row[1];
			certificateIds.add(certificateId);
			if (issuerId != null) {
				childrenByIssuerId.computeIfAbsent(issuerId, ignored -> new java.util.ArrayList<>()).add(certificateId);
			}
		}

		// Delete children before their issuers.
		List<Long> orderedCertificateIds = orderChildrenBeforeIssuers(certificateIds, childrenByIssuerId);

		SQLQuery<?> deleteMappingsQuery = createSQLQuery(
				"delete from certificate_type_mapping where certificate_id in (:certificateIds)");
		SQLQuery<?> deleteCertificatesQuery = createSQLQuery(
				"delete from certificate where id in (:certificateIds)");
		// delete in batches of CERT_DELETION_BATCH_SIZE
		for (int i = 0; i < orderedCertificateIds.size(); i += CERT_DELETION_BATCH_SIZE) {
			java.util.List<Long> batch = orderedCertificateIds.subList(i,
					Math.min(i + CERT_DELETION_BATCH_SIZE, orderedCertificateIds.size()));
			deleteMappingsQuery.setParameterList("certificateIds", batch, StandardBasicTypes.LONG);
			deleteMappingsQuery.executeUpdate();
		}

		// Certificates are then deleted in child-first order, so no slice removes an issuer while
		// a selected certificate it issued is still waiting in a later slice.
		for (int i = 0; i < orderedCertificateIds.size(); i += CERT_DELETION_BATCH_SIZE) {
			java.util.List<Long> batch = orderedCertificateIds.subList(i,
					Math.min(i + CERT_DELETION_BATCH_SIZE, orderedCertificateIds.size()));
			deleteCertificatesQuery.setParameterList("certificateIds", batch, StandardBasicTypes.LONG);
			deleteCertificatesQuery.executeUpdate();
		}
	}

	/**
	 * Returns every id in certificateIds exactly once, each one placed after all the selected
	 * certificates it issued, directly or through a chain. The iteration order of certificateIds
	 * only decides which independent chains come first.
	 */
	private List<Long> orderChildrenBeforeIssuers(Set<Long> certificateIds, Map<Long, java.util.List<Long>> childrenByIssuerId) {
		// Walk the issuer graph depth-first, so branches are emitted before their issuers.
		ArrayList<Long> orderedCertificateIds = new java.util.ArrayList<>(certificateIds.size());
		HashSet<Long> visited = new HashSet<>();
		for (Long certificateId : certificateIds) {
			addChildrenBeforeIssuer(certificateId, childrenByIssuerId, visited, orderedCertificateIds);
		}
		return orderedCertificateIds;
	}

	/**
	 * Post-order depth-first step: every child is emitted before the certificate itself. Recursion
	 * depth grows with the length of an issuer chain.
	 */
	private void addChildrenBeforeIssuer(Long certificateId,
										 Map<Long, java.util.List<Long>> childrenByIssuerId,
										 Set<Long> visited,
										 List<Long> orderedCertificateIds) {
		// Skip nodes we've already visited to avoid duplicate deletes or loops.
		if (!visited.add(certificateId)) {
			return;
		}
		for (Long childId : childrenByIssuerId.getOrDefault(certificateId, Collections.emptyList())) {
			addChildrenBeforeIssuer(childId, childrenByIssuerId, visited, orderedCertificateIds);
		}
		// The id is appended only after all its descendants, which is what puts issuers after the
		// certificates they issued.
		orderedCertificateIds.add(certificateId);
	}

	/**
	 * Mark private_key as null on certificates of selected types
	 * except the ones with an excluded thumbprint, then delete the certificate private keys
	 * which are not referenced by any certificate anymore
	 */
	public void deletePrivateKeysForTypes(Set<StoredCertificateType> types, Set<String> excludedThumbprints) {
		// Detaches keys from every certificate that has any of the given types and a thumbprint
		// that is not excluded, even if that certificate also carries other types.
		SQLQuery<?> q = createSQLQuery(
			"UPDATE certificate SET private_key_id = NULL " +
				"WHERE id IN (" +
				"    SELECT c.id FROM certificate c " +
				"    JOIN certificate_type_mapping m ON c.id = m.certificate_id " +
				"    WHERE m.certificate_type IN (:types)" +
				")" + (excludedThumbprints.isEmpty() ? "" : " AND thumbprint NOT IN (:excludedThumbprints)")
		);
		q.setParameterList("types", getOrdinals(types), StandardBasicTypes.INTEGER);
		if (!excludedThumbprints.isEmpty()) {
			q.setParameterList("excludedThumbprints", excludedThumbprints, StandardBasicTypes.STRING);
		}
		q.executeUpdate();

		// Runs after the detach so that the NOT IN subquery no longer sees those references. It
		// removes every CERTIFICATE-type key that no certificate points to, including keys
		// orphaned earlier, and leaves keys of other types alone.
		q = createSQLQuery(
			"DELETE FROM private_key WHERE type = :pktype AND id NOT IN (" +
					"    SELECT DISTINCT private_key_id FROM certificate WHERE private_key_id IS NOT NULL" +
					")"
		);
		// The enum is bound as its integer ordinal, matching how getOrdinals binds the type lists.
		q.setParameter("pktype", StoredPrivateKeyType.CERTIFICATE.ordinal(), StandardBasicTypes.INTEGER);
		q.executeUpdate();
	}

	/**
	 * Clears the issuing flag on certificates with any of the given types, except those whose
	 * thumbprint is excluded; findLive with requireIssuing then no longer returns them.
	 */
	public void clearIssuingForTypes(Set<StoredCertificateType> types, Set<String> excludedThumbprints) {
		SQLQuery<?> q = createSQLQuery(
			"UPDATE certificate SET issuing = " + D._false() + " " +
				"WHERE id IN (" +
				"  SELECT c.id FROM certificate c " +
				"  JOIN certificate_type_mapping m ON c.id = m.certificate_id " +
				"  WHERE m.certificate_type IN (:types)" +
				")" + (excludedThumbprints.isEmpty() ? "" : " AND thumbprint NOT IN (:excludedThumbprints)")
		);
		q.setParameterList("types", getOrdinals(types), StandardBasicTypes.INTEGER);
		if (!excludedThumbprints.isEmpty()) {
			q.setParameterList("excludedThumbprints", excludedThumbprints, StandardBasicTypes.STRING);
		}
		q.executeUpdate();
	}

	/**
	 * Deletes expired certificates of the COMP_APP_CERT_TYPES types (including referencing joined table rows)
	 * which are not the issuer of another certificate.
	 *
	 * @param expiryDateThreshold the threshold compared to which older expired certificates should be deleted
	 */
	public void cleanupExpiredCompAppCertificates(Instant expiryDateThreshold) {
		// cleanup certificates
		SQLQuery<?> certificateIdsQuery = createSQLQuery("SELECT c.id FROM certificate c " +
				"JOIN certificate_type_mapping m ON c.id = m.certificate_id " +
				"WHERE c.expiry_date < :expiryDate " +
				"AND c.id NOT IN (SELECT DISTINCT issuer_id FROM certificate WHERE issuer_id IS NOT NULL) " +
				"AND m.certificate_type IN :types");
		// The subquery skips any certificate that issued another one, even a certificate of
		// another type or one not yet expired. The threshold is bound as a TIMESTAMP, and only an
		// expiry strictly before it counts.
		certificateIdsQuery.setParameter("expiryDate", Date.from(expiryDateThreshold), StandardBasicTypes.TIMESTAMP);
		certificateIdsQuery.setParameterList("types", getOrdinals(StoredCertificateType.COMP_APP_CERT_TYPES), StandardBasicTypes.INTEGER);
		// The select joins the mapping table, so an id with two matching types appears twice in
		// this list. The repeat is harmless in an IN list; the later delete simply finds nothing.
		@SuppressWarnings("unchecked")
		List<Long> certificateIds = (List<Long>) certificateIdsQuery.list();

		if (certificateIds.isEmpty()) {
			return;
		}

		// delete in batches of CERT_DELETION_BATCH_SIZE
		SQLQuery<?> deleteMappingsQuery = createSQLQuery("DELETE FROM certificate_type_mapping WHERE certificate_id IN (:certificateIds)");
		SQLQuery<?> deleteCertificatesQuery = createSQLQuery("DELETE FROM certificate WHERE id IN (:certificateIds)");
		// Each slice deletes its mapping rows before its certificate rows, so no mapping is left
		// pointing at a removed certificate. For example, 230 ids run as slices of 100, 100 and
		// 30.
		for (int i = 0; i < certificateIds.size(); i += CERT_DELETION_BATCH_SIZE) {
			java.util.List<Long> batch = certificateIds.subList(i,
					Math.min(i + CERT_DELETION_BATCH_SIZE, certificateIds.size()));
			deleteMappingsQuery.setParameterList("certificateIds", batch, StandardBasicTypes.LONG);
			deleteMappingsQuery.executeUpdate();
			deleteCertificatesQuery.setParameterList("certificateIds", batch, StandardBasicTypes.LONG);
			deleteCertificatesQuery.executeUpdate();
		}
	}

	/**
	 * Obtains a list of unexpired root certificates that can be replicated.
	 *
	 * @return the list of matching certificates
	 */
	public List<StoredCertificate> getReplicatableRootCertificates() {
		// Matches certificates of the five listed CA and trust-root types that have no issuer and
		// expire after now. Withdrawal is not tested here, unlike findAllRoot with
		// includeWithdrawn false.
		JpaCriteriaQuery<StoredCertificate> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(getTypePredicate(
					root,
					StoredCertificateType.COMPAPP_AUTH_CA, StoredCertificateType.ANDROID_SSL_CA,
					StoredCertificateType.FOOTAGE_SIGNING_CA, StoredCertificateType.SERVER_TRUST_ROOT,
					StoredCertificateType.CLIENT_TRUST_ROOT
			));
			predicates.add(builder.greaterThan(root.get(StoredCertificate_.expiryDate), DateUtil.getInstant()));
			predicates.add(builder.isNull(root.get(StoredCertificate_.issuer)));
		});
		return findByCriteria(query);
	}

	/**
	 * Find StoredCertificate by thumbprint.
	 *
	 * @param thumbprint thumbprint to search
	 * @return first found certificate or null if not found
	 */
	public StoredCertificate findByThumbprint(String thumbprint) {
		// No ordering is set, so when several certificates share a thumbprint, which one comes
		// first depends on the database.
		JpaCriteriaQuery<StoredCertificate> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
				predicates.add(builder.equal(root.get("thumbprint"), thumbprint))
		);
		List<StoredCertificate> certificates = getList(query);
		return certificates.isEmpty() ? null : certificates.get(0);
	}

	/**
	 * Returns the list of non-withdrawn certificates which have been directly issued by this certificate
	 */
	public List<StoredCertificate> getIssuedBy(StoredCertificate sc) {
		// Matches on the issuer association, so only direct children are returned, not
		// certificates further down the chain.
		return getList(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> predicates.add(
				builder.equal(root.get("issuer"), sc),
				builder.isNull(root.get("withdrawnDate")))));
	}

	/**
	 * Varargs form for a fixed list of types. Set.of throws on null or on a repeated type, so each
	 * type may be passed only once.
	 */
	private static Predicate getTypePredicate(JpaRoot<StoredCertificate> root,
											  StoredCertificateType... types) {
		return getTypePredicate(root, Set.of(types));
	}

	private static Predicate getTypePredicate(JpaRoot<StoredCertificate> root,
											  Collection<StoredCertificateType> types) {
		// Each call adds a new inner join on the type mappings, so a certificate with no mapping
		// row never matches a query that uses this predicate.
		JpaSetJoin<StoredCertificate, StoredCertificateTypeMapping> typeJoin = root.join(StoredCertificate_.types, JoinType.INNER);
		return typeJoin.get(StoredCertificateTypeMapping_.certificateType).in(types);
	}
}
