/*
 * Looks up one PlatformPrivateKey by its keyId with a single equality predicate. The query is
 * built and run through the inherited criteria helpers, which return the unique row for that id.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.PlatformPrivateKey;
import com.albenex.pss.manager.model.PlatformPrivateKey_;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class PlatformPrivateKeyDao extends DAO<PlatformPrivateKey> {

  public PlatformPrivateKeyDao(DataSourceIdentity dataSourceIdentity) {
    super(PlatformPrivateKey.class, dataSourceIdentity);
  }

  public PlatformPrivateKey find(String keyId) {
    JpaCriteriaQuery<PlatformPrivateKey> criteriaQuery = buildCriteriaQuery(
        (builder, cq, root, predicates) -> predicates.add(builder.equal(root.get(PlatformPrivateKey_.keyId), keyId)));
    return findUniqueByCriteria(criteriaQuery);
  }
}
