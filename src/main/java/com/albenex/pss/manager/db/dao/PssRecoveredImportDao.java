/*
 * Finds one PssRecoveredImport by its recoveryId through the inherited criteria helpers.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.importer.model.PssRecoveredImport;
import com.albenex.pss.manager.hibernate.DAO;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class PssRecoveredImportDao extends DAO<PssRecoveredImport> {

  public PssRecoveredImportDao(DataSourceIdentity dataSourceIdentity) {
    super(PssRecoveredImport.class, dataSourceIdentity);
  }

  public PssRecoveredImport find(String recoveryId) {
    // The attribute is named by the string "recoveryId" rather than a metamodel constant, so
    // renaming the field is not caught at compile time. The result comes from
    // getUniqueByCriteriaQuery rather than findUniqueByCriteria.
    JpaCriteriaQuery<PssRecoveredImport> criteriaQuery = buildCriteriaQuery(
        (builder, cq, root, predicates) -> predicates.add(builder.equal(root.get("recoveryId"), recoveryId)));
    return getUniqueByCriteriaQuery(criteriaQuery);
  }
}
