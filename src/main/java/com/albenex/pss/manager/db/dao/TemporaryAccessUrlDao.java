/*
 * Loads temporary access URLs by id, path, export job, incident, or owner and type, using criteria
 * queries built through the shared DAO base. getByIdForUpdate is the only lookup that takes a
 * pessimistic write lock. A caller that reads a URL and then changes it can use it inside a
 * transaction to keep concurrent updates apart.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.TemporaryAccessUrl;
import com.albenex.pss.manager.model.TemporaryAccessUrl_;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.LockModeType;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class TemporaryAccessUrlDao extends DAO<TemporaryAccessUrl> {

	public TemporaryAccessUrlDao(DataSourceIdentity dataSourceIdentity) {
		super(TemporaryAccessUrl.class, dataSourceIdentity);
	}

	/**
	 * A plain primary-key load with no lock, unlike getByIdForUpdate.
	 */
	public TemporaryAccessUrl getById(long id) {
		return get(id);
	}

	/**
	 * Get a specific TemporaryAccessUrl and lock it in the database
	 * @param id the id of the access URL
	 * @return temporaryAccessUrl
	 */
	public TemporaryAccessUrl getByIdForUpdate(long id) {
		JpaCriteriaQuery<TemporaryAccessUrl> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
				predicates.add(builder.equal(root.get(TemporaryAccessUrl_.id), id))
		);
		// PESSIMISTIC_WRITE asks the database to lock the row until the surrounding transaction
		// ends, so other transactions that request the same lock wait. The lock needs an active
		// transaction to hold it.
		return findUniqueByCriteria(query, LockModeType.PESSIMISTIC_WRITE);
	}

	public List<TemporaryAccessUrl> find(ExportJob exportJob) {
		JpaCriteriaQuery<TemporaryAccessUrl> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
				predicates.add(builder.equal(root.get(TemporaryAccessUrl_.exportJob), exportJob))
		);
		// Returns every URL linked to the export job, in no set order.
		return findByCriteria(query);
	}

	public List<TemporaryAccessUrl> find(Incident incident) {
		JpaCriteriaQuery<TemporaryAccessUrl> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
				predicates.add(builder.equal(root.get(TemporaryAccessUrl_.incident), incident))
		);
		// Returns every URL linked to the incident, in no set order.
		return findByCriteria(query);
	}

	public TemporaryAccessUrl findByPath(String urlPath) {
		JpaCriteriaQuery<TemporaryAccessUrl> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates)->
				predicates.add(builder.equal(root.get(TemporaryAccessUrl_.urlPath), urlPath))
		);
		// Expects at most one URL per path; how several matches are treated is left to
		// findUniqueByCriteria.
		return findUniqueByCriteria(query);
	}

	/**
	 * Selects an access URL matching this user and type.
	 * Selects the one with the highest id if there are several of them.
	 *
	 * @param user the owner of the access URL
	 * @param accessUrlType the type of the access URL
	 * @return the matching access URL, or null if there is none
	 */
	public TemporaryAccessUrl findByUserAndType(PssUserOrGroup user, TemporaryAccessUrl.AccessUrlType accessUrlType) {
		JpaCriteriaQuery<TemporaryAccessUrl> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(
					builder.equal(root.get(TemporaryAccessUrl_.user), user),
					builder.equal(root.get(TemporaryAccessUrl_.type), accessUrlType)
			);
			// Descending id order puts the highest id first. All matches are fetched and only the
			// first is kept, so a user with URLs of ids 4 and 9 of this type gets 9.
			criteriaQuery.orderBy(builder.desc(root.get(TemporaryAccessUrl_.id)));
		});
		List<TemporaryAccessUrl> accessUrls = findByCriteria(query);
		return accessUrls.isEmpty() ? null : accessUrls.get(0);
	}
}
