/*
 * Runs criteria queries over DeviceSavedSearch rows, whose order within a category is kept by the
 * positionInList field. The list methods sort by that field, and the start and end methods return
 * the smallest and largest position in a category. Both accept an empty category, returning 0 and
 * -1 in that case.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.DeviceSavedSearch;
import com.albenex.pss.manager.model.DeviceSavedSearch_;
import com.albenex.pss.util.Log;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class DeviceSavedSearchDao extends SavedSearchDao<DeviceSavedSearch> {
	public static final Log LOG = Log.makeLog();
	
	public DeviceSavedSearchDao() {
		super(DeviceSavedSearch.class);
	}
	
	@Override
	public DeviceSavedSearch get(long id) {
		// The id is matched through the shared SerializableHibernateEntity_ id attribute inside a
		// criteria query, rather than by a plain lookup.
		JpaCriteriaQuery<DeviceSavedSearch> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get(SerializableHibernateEntity_.id), id));
		});
		return findUniqueByCriteria(query);
	}
		
	@Override
	public List<DeviceSavedSearch> getAll() {
		JpaCriteriaQuery<DeviceSavedSearch> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			criteriaQuery.orderBy(builder.asc(root.get(DeviceSavedSearch_.positionInList)));
		});
		return findByCriteria(query);
	}
		
	@Override
	public List<DeviceSavedSearch> getAllFromCategory(String category) {
		JpaCriteriaQuery<DeviceSavedSearch> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get(DeviceSavedSearch_.category), category));
			criteriaQuery.orderBy(builder.asc(root.get(DeviceSavedSearch_.positionInList)));
		});
		return findByCriteria(query);
	}
	
	@Override
	public int getStartOfCategory(String category) {
		JpaCriteriaQuery<Integer> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			// The aggregate min replaces the entity select, so the query yields one Integer
			// instead of DeviceSavedSearch rows.
			criteriaQuery.select(builder.min(root.get(DeviceSavedSearch_.positionInList)));
			predicates.add(builder.equal(root.get(DeviceSavedSearch_.category), category));
		}, Integer.class);
		Integer startPos = findUniqueResult(query);
		// With no rows, MIN is null and 0 is returned; for positions 3, 4 and 5 the result is 3.
		return startPos != null ? startPos.intValue() : 0;
	}
	
	@Override
	public int getEndOfCategory(String category) {
		JpaCriteriaQuery<Integer> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			criteriaQuery.select(builder.max(root.get(DeviceSavedSearch_.positionInList)));
			predicates.add(builder.equal(root.get(DeviceSavedSearch_.category), category));
		}, Integer.class);
		Integer lastPos = findUniqueResult(query);
		// With no rows, MAX is null and -1 is returned, so end minus start plus one gives -1 - 0 +
		// 1 = 0 for an empty category; for contiguous positions 3 to 5 it gives 5 - 3 + 1 = 3.
		return lastPos != null ? lastPos.intValue() : -1;
	}
}
