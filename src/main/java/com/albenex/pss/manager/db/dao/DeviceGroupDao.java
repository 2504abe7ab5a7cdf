/*
 * Looks up DeviceGroup records by case-insensitive name, by id, or by the id of the
 * vdsSiteBandwidthRule they refer to. The protected constructor limits who can create the DAO.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.DeviceGroup;

import java.util.List;

public class DeviceGroupDao extends DAO<DeviceGroup> {
  protected DeviceGroupDao() {
    super(DeviceGroup.class);
  }

  /**
   * Both sides are lowercased for a case-insensitive match; a null name fails at toLowerCase.
   */
  public DeviceGroup findByName(String name) {
    final var criteria =
        buildCriteriaQuery(
            (cb, query, root, predicates) ->
                predicates.add(cb.equal(cb.lower(root.get("name")), name.toLowerCase())));
    return findUniqueByCriteria(criteria);
  }

  /**
   * The path goes through vdsSiteBandwidthRule to its id, so groups without a rule never match.
   */
  public List<DeviceGroup> findByBandwidthRuleId(Long bandwidthRuleId) {
    final var criteria =
        buildCriteriaQuery(
            (cb, query, root, predicates) ->
                predicates.add(cb.equal(root.get("vdsSiteBandwidthRule").get("id"), bandwidthRuleId)));
    return findByCriteria(criteria);
  }

  public DeviceGroup findById(Long id) {
    final var criteria =
        buildCriteriaQuery(
            (cb, query, root, predicates) -> predicates.add(cb.equal(root.get("id"), id)));
    return findUniqueByCriteria(criteria);
  }
}
