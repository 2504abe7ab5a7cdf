/*
 * Reads saved incident searches from the default data source, either all of them or one
 * category's, in positionInList order. It also gives the lowest and highest position a category
 * occupies, so callers can work within that category's block of the shared list.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.IncidentSavedSearch;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

/**
 * Saved incident searches kept in one ordered list, grouped by category through positionInList.
 */
public class IncidentSavedSearchDao extends DAO<IncidentSavedSearch> {

	public IncidentSavedSearchDao() {
		super(IncidentSavedSearch.class);
	}

	public List<IncidentSavedSearch> getAll() {
		return findByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			criteriaQuery.orderBy(builder.asc(root.get("positionInList")));
		}));
	}

	public List<IncidentSavedSearch> getAllFromCategory(String category) {
		return findByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get("category"), category));
			criteriaQuery.orderBy(builder.asc(root.get("positionInList")));
		}));
	}

	public int startOfCategory(String category) {
		JpaCriteriaQuery<Integer> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			criteriaQuery.select(builder.min(root.<Integer>get("positionInList")));
			predicates.add(builder.equal(root.get("category"), category));
		}, Integer.class);
		// Min over no matching rows comes back as null, so an empty category starts at 0.
		Integer startPos = findUniqueResult(query);
		return startPos != null ? startPos.intValue() : 0;
	}

	public int endOfCategory(String category) {
		JpaCriteriaQuery<Integer> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			criteriaQuery.select(builder.max(root.<Integer>get("positionInList")));
			predicates.add(builder.equal(root.get("category"), category));
		}, Integer.class);
		Integer lastPos = findUniqueResult(query);
		// For an empty category, the -1 sits one below its start of 0, so end minus start plus one
		// gives a size of 0.
		return lastPos != null ? lastPos.intValue() : -1;
	}
}
