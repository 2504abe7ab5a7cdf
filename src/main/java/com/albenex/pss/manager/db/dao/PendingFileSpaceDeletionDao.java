/*
 * Queries pending deletions of file-space paths, split by the canDefer flag. It returns
 * non-deferrable entries for one file space, deferred entries across several file spaces minus
 * excluded ids, or one deferred entry by file space and path. Each method builds its query through
 * the inherited criteria helper and caps the rows at maxResults where a limit is given.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.PendingFileSpaceDeletion;
import com.albenex.pss.manager.model.PendingFileSpaceDeletion_;
import com.albenex.pss.manager.model.filesystem.FileSpace;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class PendingFileSpaceDeletionDao extends DAO<PendingFileSpaceDeletion> {
  public PendingFileSpaceDeletionDao(DataSourceIdentity dataSourceIdentity) {
    super(PendingFileSpaceDeletion.class, dataSourceIdentity);
  }

  public List<PendingFileSpaceDeletion> findNonDeferrablePendingDeletions(FileSpace fileSpace, int maxResults) {
    JpaCriteriaQuery<PendingFileSpaceDeletion> criteriaQuery = buildCriteriaQuery((builder, cq, root, predicates) -> {
      predicates.add(builder.equal(root.get(PendingFileSpaceDeletion_.fileSpace), fileSpace),
          builder.isFalse(root.get(PendingFileSpaceDeletion_.canDefer)));
    });
    return findByCriteria(criteriaQuery, maxResults);
  }

  public List<PendingFileSpaceDeletion> findDeferredDeletions(List<FileSpace> fileSpaces, List<Long> excludedIds,
      int maxResults) {
    // A null or empty file-space list returns a fresh empty list without querying, which also
    // avoids an empty IN list. An empty excludedIds list likewise adds no exclusion.
    if (fileSpaces != null && !fileSpaces.isEmpty()) {
      JpaCriteriaQuery<PendingFileSpaceDeletion> criteriaQuery = buildCriteriaQuery((builder, cq, root, predicates) -> {
        predicates.add(root.get(PendingFileSpaceDeletion_.fileSpace).in(fileSpaces),
            builder.isTrue(root.get(PendingFileSpaceDeletion_.canDefer)));
        if (excludedIds != null && !excludedIds.isEmpty()) {
          predicates.add(builder.not(root.get(PendingFileSpaceDeletion_.id).in(excludedIds)));
        }
      });
      return findByCriteria(criteriaQuery, maxResults);
    } else {
      return new ArrayList<PendingFileSpaceDeletion>();
    }
  }

  /**
   * Only entries with canDefer true match, so a non-deferrable entry for the same path is not
   * returned.
   */
  public PendingFileSpaceDeletion findDeferredDeletion(FileSpace fileSpace, String path) {
    JpaCriteriaQuery<PendingFileSpaceDeletion> criteriaQuery = buildCriteriaQuery((builder, cq, root, predicates) -> {
      predicates.add(builder.equal(root.get(PendingFileSpaceDeletion_.fileSpace), fileSpace),
          builder.equal(root.get(PendingFileSpaceDeletion_.path), path),
          builder.isTrue(root.get(PendingFileSpaceDeletion_.canDefer)));
    });
    return findUniqueByCriteria(criteriaQuery);
  }
}
