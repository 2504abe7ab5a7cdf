/*
 * Loads every moving file-space object together with its file space in a single query.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.MovingFileSpaceObject;
import com.albenex.pss.manager.model.MovingFileSpaceObject_;

import jakarta.persistence.criteria.JoinType;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class MovingFileSpaceObjectDao extends DAO<MovingFileSpaceObject> {
	public MovingFileSpaceObjectDao(DataSourceIdentity identity) {
		super(MovingFileSpaceObject.class, identity);
	}
	public List<MovingFileSpaceObject> getAll() {
		JpaCriteriaQuery<MovingFileSpaceObject> criteria = buildCriteriaQuery((cb, query, root, details) -> {
			// A left fetch join keeps objects whose file space is null and fills in the file space
			// in the same query, instead of loading it separately later.
			root.fetch(MovingFileSpaceObject_.fileSpace, JoinType.LEFT);
		});
		return findByCriteria(criteria);
	}
}
