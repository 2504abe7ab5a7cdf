/*
 * Looks up OriginalFile rows by device and name, by file space in batches, or by id, and finds
 * live originals whose linked video file row has been deleted. The criteria-based methods pass a
 * lambda to the inherited buildCriteriaQuery and hand the result to the inherited find helpers.
 * The last method instead builds native SQL that joins original_file to video_file.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.db.ObjectIdCriteria;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.OriginalFile_;
import com.albenex.pss.manager.model.filesystem.FileSpace;

import jakarta.persistence.LockModeType;
import jakarta.persistence.criteria.JoinType;

import java.util.Collection;
import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.type.StandardBasicTypes;

public class OriginalFileDao extends DAO<OriginalFile> {
  public OriginalFileDao(DataSourceIdentity dataSourceIdentity) {
    super(OriginalFile.class, dataSourceIdentity);
  }

  /**
   * When lockForUpdate is set, the row is read under a pessimistic write lock, which a caller
   * inside a transaction holds until commit. The device is fetched in the same query through a
   * left join. Both arguments are checked only by assertions, so nothing enforces them when
   * assertions are disabled.
   */
  public OriginalFile find(Device device, String name, boolean lockForUpdate) {
    assert device != null;
    assert name != null;
    JpaCriteriaQuery<OriginalFile> criteriaQuery = buildCriteriaQuery((builder, cq, root, predicates) -> {
      predicates.add(builder.equal(root.get(OriginalFile_.device), device));
      predicates.add(builder.equal(root.get(OriginalFile_.name), name));
      root.fetch(OriginalFile_.device, JoinType.LEFT);
    });
    if (lockForUpdate) {
      return findUniqueByCriteria(criteriaQuery, LockModeType.PESSIMISTIC_WRITE);
    } else {
      return findUniqueByCriteria(criteriaQuery);
    }
  }

  /**
   * objectIdCriteria is optional; when it is given, its predicate on the id column narrows each
   * batch, and maxResults caps the batch size.
   */
  public List<OriginalFile> find(FileSpace fileSpace, int maxResults, ObjectIdCriteria objectIdCriteria) {
    JpaCriteriaQuery<OriginalFile> criteriaQuery = buildCriteriaQuery((builder, cq, root, predicates) -> {
      predicates.add(builder.equal(root.get(OriginalFile_.fileSpace), fileSpace));
      root.fetch(OriginalFile_.device, JoinType.LEFT);
      if (objectIdCriteria != null) {
        predicates.add(objectIdCriteria.getPredicate(builder, cq, root.get(OriginalFile_.id)));
      }
    });
    return findByCriteria(criteriaQuery, maxResults);
  }

  public OriginalFile get(long id) {
    JpaCriteriaQuery<OriginalFile> criteriaQuery = buildCriteriaQuery(
        (builder, cq, root, predicates) -> predicates.add(builder.equal(root.get(OriginalFile_.id), id)));
    return findUniqueByCriteria(criteriaQuery);
  }

  public List<OriginalFile> findOriginalFilesWithDeletedVideoFile(int maxResults, Collection<Long> ignoredVideoFileIds) {
    // An empty collection is treated as null so that no "not in ()" clause is generated, since SQL
    // rejects an empty list. For example, ids {5, 9} add the where clause and bind both values,
    // while {} leaves the clause out.
    if (ignoredVideoFileIds != null && ignoredVideoFileIds.isEmpty()) {
      ignoredVideoFileIds = null;
    }
    StringBuilder sql = new StringBuilder();
    sql.append("select original.* ");
    sql.append("from original_file original ");
    sql.append("inner join video_file vf ");
    sql.append("on vf.id = original.video_file_id and ");
    sql.append("vf.deletion_time_stamp is not null and original.deletion_time_stamp is null ");
    if (ignoredVideoFileIds != null) {
      sql.append("where original.video_file_id not in (:ignored_ids) ");
    }
    SQLQuery<OriginalFile> query = createSQLQuery(sql.toString(), OriginalFile.class);
    if (ignoredVideoFileIds != null) {
      query.setParameterList("ignored_ids", ignoredVideoFileIds, StandardBasicTypes.LONG);
    }
    query.setMaxResults(maxResults);
    return query.list();
  }
}
