/*
 * Reads licence records in three ways: those not marked deleted, one by licence id, and those
 * flagged fromCvm. Each method supplies a single predicate to the inherited criteria builder.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.licence.PssLicenceRecord;
import com.albenex.pss.manager.model.licence.PssLicenceRecord_;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class PssLicenceRecordDao extends DAO<PssLicenceRecord> {
  public PssLicenceRecordDao(DataSourceIdentity dataSourceIdentity) {
    super(PssLicenceRecord.class, dataSourceIdentity);
  }

  /**
   * A record counts as visible while its deletionDate is null.
   */
  public List<PssLicenceRecord> findVisible() {
    JpaCriteriaQuery<PssLicenceRecord> criteriaQuery = buildCriteriaQuery((builder, cq, root, predicates) -> {
      predicates.add(builder.isNull(root.get(PssLicenceRecord_.deletionDate)));
    });
    return findByCriteria(criteriaQuery);
  }

  public PssLicenceRecord findById(String licenceId) {
    JpaCriteriaQuery<PssLicenceRecord> criteriaQuery = buildCriteriaQuery(
        (builder, cq, root, predicates) -> predicates.add(builder.equal(root.get(PssLicenceRecord_.licenceId), licenceId)));
    return findUniqueByCriteria(criteriaQuery);
  }

  /**
   * No deletionDate test is applied here, so records flagged fromCvm are returned whether or not
   * they have been deleted.
   */
  public List<PssLicenceRecord> getCvmLicences() {
    JpaCriteriaQuery<PssLicenceRecord> criteriaQuery = buildCriteriaQuery(
        (builder, cq, root, predicates) -> predicates.add(builder.isTrue(root.get(PssLicenceRecord_.fromCvm))));
    return findByCriteria(criteriaQuery);
  }
}
