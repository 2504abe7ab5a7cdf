/*
 * Loads officer preferences for a user or group under a write lock, and creates a new unsaved
 * instance when asked. It also serves replication and bulk processing by selecting records whose
 * version is above a given value.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.model.OfficerPreferences;
import com.albenex.pss.manager.model.OfficerPreferences_;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.LockModeType;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class OfficerPreferencesDao extends DAO<OfficerPreferences> {
	public OfficerPreferencesDao(DataSourceIdentity identity) {
		super(OfficerPreferences.class, identity);
	}
	public OfficerPreferences getLocked(PssUserOrGroup user, boolean create) {
		JpaCriteriaQuery<OfficerPreferences> criteria = buildCriteriaQuery((cb, query, entity, details) -> {
			// Preferences are keyed by the user or group's own id, so the lookup compares the
			// entity id directly with user.getId().
			details.add(cb.equal(entity.get("id"), user.getId()));
		});
		
		// PESSIMISTIC_WRITE locks the row until the transaction ends, so two callers cannot update
		// the same preferences at once.
		OfficerPreferences existing = findUniqueByCriteria(criteria, LockModeType.PESSIMISTIC_WRITE);
		if (existing != null) { return existing; }
		
		// This method does not save the new object; with create set to false, a missing record
		// yields null.
		return create ? new OfficerPreferences(user) : null;
	}
	@Override
	public void flush() {
		super.flush();
	}
	// For database replication
	public List<OfficerPreferences> findForReplication(long minHibernateVersion, long minimumId, int maxResults) {
		JpaCriteriaQuery<OfficerPreferences> criteria = buildCriteriaQuery((cb, query, entity, details) -> {
			// Both bounds are exclusive, so a record must be newer than minHibernateVersion and
			// have an id above minimumId. Results run from the lowest id up, with at most
			// maxResults rows.
			details.add(cb.greaterThan(entity.get(OfficerPreferences_.version), minHibernateVersion));
			details.add(cb.greaterThan(entity.get(OfficerPreferences_.id), minimumId));
			query.orderBy(cb.asc(entity.get(OfficerPreferences_.id)));
		});
		return findByCriteria(criteria, Integer.valueOf(maxResults), null);
	}
	public void processAll(long startVersionNumber, QueryResultProcessor<OfficerPreferences> processor) {
		JpaCriteriaQuery<OfficerPreferences> criteria = buildCriteriaQuery((cb, query, entity, details) -> {
			details.add(cb.greaterThan(entity.get(OfficerPreferences_.version), startVersionNumber));
		});
		processResultsWithNoJoinsByCriteria(criteria, processor);
	}
}
