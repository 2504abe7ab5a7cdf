/*
 * Reads the single PasswordComplexity row whose alternate flag matches the argument. The primary
 * and alternate settings are therefore separate rows, chosen by a boolean, and each is found
 * through the inherited criteria helpers as a unique match.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;
import com.albenex.pss.manager.model.users.passwords.PasswordComplexity_;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class PasswordComplexityDao extends DAO<PasswordComplexity> {
  public PasswordComplexityDao(DataSourceIdentity dataSourceIdentity) {
    super(PasswordComplexity.class, dataSourceIdentity);
  }

  public PasswordComplexity getPasswordComplexity(boolean alternate) {
    JpaCriteriaQuery<PasswordComplexity> criteriaQuery = buildCriteriaQuery(
        (builder, cq, root, predicates) -> predicates.add(builder.equal(root.get(PasswordComplexity_.alternate), alternate)));
    return findUniqueByCriteria(criteriaQuery);
  }
}
