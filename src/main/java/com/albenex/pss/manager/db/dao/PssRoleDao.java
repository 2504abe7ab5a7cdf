/*
 * Reads and maintains PssRole records: lookups by name or id, ordered listings, the roles
 * reachable from a user through its principals, the administrators role, and removal of a role's
 * join-table rows. Most queries go through buildCriteriaQueryWithJoins, which wraps the inherited
 * builder. findForUserOrGroup uses the plain builder and so does not fetch the profiles. Roles in
 * the DELETED state remain in the table and are filtered out method by method.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssRole_;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserOrGroup_;
import com.albenex.pss.manager.model.users.PssUserPrincipal;
import com.albenex.pss.manager.model.users.PssUserPrincipal_;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.criteria.JoinType;

import java.util.Collection;
import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaRoot;
import org.hibernate.query.criteria.JpaSetJoin;
import org.hibernate.query.criteria.JpaSubQuery;
import org.hibernate.type.StandardBasicTypes;

public class PssRoleDao extends DAO<PssRole> {
  public PssRoleDao(DataSourceIdentity dataSourceIdentity) {
    super(PssRole.class, dataSourceIdentity);
  }

  /**
   * DELETED roles are excluded here, unlike getByName.
   */
  public PssRole find(String name) {
    JpaCriteriaQuery<PssRole> criteriaQuery = buildCriteriaQueryWithJoins((builder, cq, root, predicates) -> {
      predicates.add(builder.equal(root.get(PssRole_.name), name),
          builder.notEqual(root.get(PssRole_.state), PssRole.PssRoleState.DELETED));
    });
    return findUniqueByCriteria(criteriaQuery);
  }

  /**
   * This returns a list because the name is not treated as unique, ordered by state and then id.
   * Results are read with findByCriteriaWithFetchJoins, the helper used wherever the profile fetch
   * join is present.
   */
  public List<PssRole> findAll(String name, boolean includeDeleted) {
    JpaCriteriaQuery<PssRole> criteriaQuery = buildCriteriaQueryWithJoins((builder, cq, root, predicates) -> {
      predicates.add(builder.equal(root.get(PssRole_.name), name));
      if (!includeDeleted) {
        predicates.add(builder.notEqual(root.get(PssRole_.state), PssRole.PssRoleState.DELETED));
      }
      cq.orderBy(builder.asc(root.get(PssRole_.state)), builder.asc(root.get(PssRole_.id)));
    });
    return findByCriteriaWithFetchJoins(criteriaQuery);
  }

  public List<PssRole> findAll(boolean includeDeleted) {
    JpaCriteriaQuery<PssRole> criteriaQuery = buildCriteriaQueryWithJoins((builder, cq, root, predicates) -> {
      if (!includeDeleted) {
        predicates.add(builder.notEqual(root.get(PssRole_.state), PssRole.PssRoleState.DELETED));
      }
      cq.orderBy(builder.asc(root.get(PssRole_.state)), builder.asc(root.get(PssRole_.id)));
    });
    return findByCriteriaWithFetchJoins(criteriaQuery);
  }

  public PssRole getNonDeletedById(long pssRoleId) {
    JpaCriteriaQuery<PssRole> criteriaQuery = buildCriteriaQueryWithJoins((builder, cq, root, predicates) -> {
      predicates.add(builder.equal(root.get(PssRole_.id), pssRoleId),
          builder.notEqual(root.get(PssRole_.state), PssRole.PssRoleState.DELETED));
    });
    return findUniqueByCriteria(criteriaQuery);
  }

  public List<PssRole> getPssRoles() {
    JpaCriteriaQuery<PssRole> criteriaQuery = buildCriteriaQueryWithJoins((builder, cq, root, predicates) -> {
      predicates.add(builder.notEqual(root.get(PssRole_.state), PssRole.PssRoleState.DELETED));
      cq.orderBy(builder.desc(root.get(PssRole_.roleType)), builder.asc(root.get(PssRole_.name)));
    });
    return findByCriteriaWithFetchJoins(criteriaQuery);
  }

  public Collection<PssRole> findForUserOrGroup(PssUserOrGroup user) {
    JpaCriteriaQuery<PssRole> criteriaQuery = buildCriteriaQuery((builder, cq, root, predicates) -> {
      // The subquery selects every role held by any PssUserOrGroup that is the principal of a
      // PssUserPrincipal whose user has the given id. The outer query keeps roles in that set. For
      // example, if user 7 has principals for itself and for a group, the roles of both are
      // returned.
      JpaSubQuery<PssRole> roleSubquery = cq.subquery(PssRole.class);
      JpaRoot<PssUserOrGroup> userRoot = roleSubquery.from(PssUserOrGroup.class);
      JpaSetJoin<PssUserOrGroup, PssRole> roleJoin = userRoot.join(PssUserOrGroup_.roles);
      JpaRoot<PssUserPrincipal> principalRoot = roleSubquery.from(PssUserPrincipal.class);
      roleSubquery.select(roleJoin).where(
          builder.equal(principalRoot.get(PssUserPrincipal_.user).get(PssUserOrGroup_.id), user.getId()),
          builder.equal(principalRoot.get(PssUserPrincipal_.principal), userRoot));
      predicates.add(builder.in(root).value(roleSubquery));
    });
    return findByCriteria(criteriaQuery);
  }

  // Fetches the default device profiles together with each role.
  protected JpaCriteriaQuery<PssRole> buildCriteriaQueryWithJoins(CriteriaQueryFunctionWithPredicates<PssRole> queryFunction) {
    // The fetch is registered before the caller's function runs, so any ordering or predicates
    // that the function adds apply to the already fetch-joined root.
    return super.buildCriteriaQuery((builder, cq, root, predicates) -> {
      root.fetch(PssRole_.defaultDeviceProfiles, JoinType.LEFT);
      queryFunction.apply(builder, cq, root, predicates);
    });
  }

  /**
   * No state filter is applied, so the ADMINISTRATORS role is found even if it is marked DELETED.
   */
  public PssRole getAdminGroup() {
    JpaCriteriaQuery<PssRole> criteriaQuery = buildCriteriaQueryWithJoins((builder, cq, root, predicates) -> {
      predicates.add(builder.equal(root.get(PssRole_.roleType), PssRole.PssRoleType.ADMINISTRATORS));
    });
    return findUniqueByCriteria(criteriaQuery);
  }

  public PssRole getByName(String groupName) {
    // A null or empty name returns null without querying. This lookup does not exclude DELETED
    // roles.
    if (StringUtil.isEmpty(groupName)) {
      return null;
    }
    JpaCriteriaQuery<PssRole> criteriaQuery = buildCriteriaQueryWithJoins(
        (builder, cq, root, predicates) -> predicates.add(builder.equal(root.get(PssRole_.name), groupName)));
    return findUniqueByCriteria(criteriaQuery);
  }

  public void removeRelationsForDeletedRole(PssRole pssRole) {
    // A transient role returns early, before getId is used in either delete.
    if (pssRole.isTransient()) {
      return;
    }
    // These native deletes clear the role's links to users and to device profiles in the join
    // tables. The role row itself is not deleted here.
    createSQLQuery("delete from pss_user_roles where pss_role_id = :rid").setParameter("rid", pssRole.getId(),
        StandardBasicTypes.LONG).executeUpdate();
    createSQLQuery("delete from pss_role_device_profile where pss_role_id = :rid").setParameter("rid", pssRole.getId(),
        StandardBasicTypes.LONG).executeUpdate();
  }
}
