/*
 * Runs criteria queries over DockControllerSavedSearch rows, whose order inside a category is set
 * by positionInList. get fetches one row by the shared entity id. getAll and getAllFromCategory
 * return rows sorted by that position. getStartOfCategory and getEndOfCategory read the smallest
 * and largest position in a category through MIN and MAX aggregates.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.DockControllerSavedSearch;
import com.albenex.pss.manager.model.DockControllerSavedSearch_;
import com.albenex.pss.util.Log;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class DockControllerSavedSearchDao extends SavedSearchDao<DockControllerSavedSearch> {
	public static final Log LOG = Log.makeLog();
	
	public DockControllerSavedSearchDao() {
		super(DockControllerSavedSearch.class);
	}
	
	@Override
	public DockControllerSavedSearch get(long id) {
		JpaCriteriaQuery<DockControllerSavedSearch> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			// The id is compared through the SerializableHibernateEntity_ attribute, which is
			// common to the entity types rather than specific to this one.
			predicates.add(builder.equal(root.get(SerializableHibernateEntity_.id), id));
		});
		return findUniqueByCriteria(query);
	}
		
	@Override
	public List<DockControllerSavedSearch> getAll() {
		JpaCriteriaQuery<DockControllerSavedSearch> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			// Rows with equal positionInList have no tie-breaker here, so their relative order is
			// not fixed by this query.
			criteriaQuery.orderBy(builder.asc(root.get(DockControllerSavedSearch_.positionInList)));
		});
		return findByCriteria(query);
	}
		
	@Override
	public List<DockControllerSavedSearch> getAllFromCategory(String category) {
		JpaCriteriaQuery<DockControllerSavedSearch> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get(DockControllerSavedSearch_.category), category));
			criteriaQuery.orderBy(builder.asc(root.get(DockControllerSavedSearch_.positionInList)));
		});
		return findByCriteria(query);
	}
	
	@Override
	public int getStartOfCategory(String category) {
		JpaCriteriaQuery<Integer> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			// Selecting MIN turns this into a scalar query typed by the Integer.class argument.
			criteriaQuery.select(builder.min(root.get(DockControllerSavedSearch_.positionInList)));
			predicates.add(builder.equal(root.get(DockControllerSavedSearch_.category), category));
		}, Integer.class);
		Integer startPos = findUniqueResult(query);
		// No row in the category leaves MIN null, which becomes 0; positions 2, 7 and 9 give 2.
		return startPos != null ? startPos.intValue() : 0;
	}
	
	@Override
	public int getEndOfCategory(String category) {
		JpaCriteriaQuery<Integer> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			criteriaQuery.select(builder.max(root.get(DockControllerSavedSearch_.positionInList)));
			predicates.add(builder.equal(root.get(DockControllerSavedSearch_.category), category));
		}, Integer.class);
		Integer lastPos = findUniqueResult(query);
		// An empty category yields -1 rather than 0, so a start of 0 and an end of -1 together
		// mean no rows; positions 2, 7 and 9 give 9.
		return lastPos != null ? lastPos.intValue() : -1;
	}
}
