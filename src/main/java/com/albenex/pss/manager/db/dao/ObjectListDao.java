/*
 * Keeps batches of object ids in the object_id_list table so that queries can filter by a large id
 * set through a subquery. A caller takes a batch id, inserts each id with addObjectId, and builds
 * its query with the in or not-in predicate. It then removes the batch with
 * cleanupObjectListBatch; clearObjectIdListTable wipes every batch at once.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.BaseDAO;
import com.albenex.pss.manager.model.FileSystemEntity;
import com.albenex.pss.manager.model.FileSystemEntity_;

import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;

import java.util.concurrent.atomic.AtomicInteger;

import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaRoot;
import org.hibernate.query.criteria.JpaSubQuery;
import org.hibernate.type.StandardBasicTypes;

public class ObjectListDao extends BaseDAO {
	ObjectListDao(DataSourceIdentity identity) {
		super(identity);
	}

	// To assign unique IDs to sets of object
	private static final AtomicInteger nextExcludeBatch = new AtomicInteger();
	public static int assignNextObjectListBatchId() {
		return nextExcludeBatch.incrementAndGet();
	}
	public void clearObjectIdListTable() {
		// Removes the rows of every batch, including batches another caller may still be using.
		createSQLQuery("delete from object_id_list").executeUpdate();
	}
	public void addObjectId(int batchId, long objectId) {
		createSQLQuery("insert into object_id_list (batch_id, object_id) values (?, ?)")
			.setParameter(1, batchId, StandardBasicTypes.INTEGER)
			.setParameter(2, objectId, StandardBasicTypes.LONG)
			.executeUpdate();
	}
	public static <J> Predicate getIdInListCriteria(int batchId,
			HibernateCriteriaBuilder cb, JpaCriteriaQuery<J> query, Path<Long> id) {
		// matches the object IDs stored for the batch via addObjectId
		JpaSubQuery<Long> fsSubquery = query.subquery(Long.class);
		JpaRoot<FileSystemEntity> fsRoot = fsSubquery.from(FileSystemEntity.class);
		fsSubquery.select(fsRoot.get(FileSystemEntity_.objectId))
			.where(cb.equal(fsRoot.get(FileSystemEntity_.batchId), batchId));
		// The predicate holds when id equals any objectId of a FileSystemEntity row carrying this
		// batchId.
		return cb.in(id).value(fsSubquery);
	}
	public static <J> Predicate getIdNotInListCriteria(int batchId, HibernateCriteriaBuilder cb,
			JpaCriteriaQuery<J> query, Path<Long> id) {
		return cb.not(getIdInListCriteria(batchId, cb, query, id));
	}
	public void cleanupObjectListBatch(int batchId) {
		createSQLQuery("delete from object_id_list where batch_id = ?")
			.setParameter(1, batchId, StandardBasicTypes.INTEGER)
			.executeUpdate();
	}

}
