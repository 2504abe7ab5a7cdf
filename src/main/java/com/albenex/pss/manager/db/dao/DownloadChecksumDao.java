/*
 * Stores download checksums keyed by download id and purges old ones by their createdAt time.
 * deleteExpired works out a cutoff from the current instant and deletes the matching rows through
 * findAndDeleteByCriteria.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.DownloadChecksum;
import com.albenex.pss.manager.model.DownloadChecksum_;
import com.albenex.pss.util.DateUtil;

import java.time.Instant;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class DownloadChecksumDao extends DAO<DownloadChecksum> {
	
	protected DownloadChecksumDao() {
		super(DownloadChecksum.class);
	}
	
	public int deleteExpired(int expirySeconds) {
		// The cutoff is now minus expirySeconds; with 3600 only rows created more than one hour
		// ago match.
		final Instant expiryTime = DateUtil.getInstant().minusSeconds(expirySeconds);
		JpaCriteriaQuery<DownloadChecksum> query = buildCriteriaQuery((builder, criteria, root, predicates) -> {
			// lessThan is strict, so a row created exactly at the cutoff is kept.
			predicates.add(builder.lessThan(root.get(DownloadChecksum_.createdAt), expiryTime));
		});
		
		return findAndDeleteByCriteria(100, query);
	}
	
	public DownloadChecksum getByDownloadId(String downloadId) {
		JpaCriteriaQuery<DownloadChecksum> query = buildCriteriaQuery((builder, criteria, root, predicates) -> {
			predicates.add(builder.equal(root.get(DownloadChecksum_.downloadId), downloadId));
		});
		// Expects at most one checksum per download id.
		return findUniqueByCriteria(query);
	}
}
