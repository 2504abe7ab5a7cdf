/*
 * Looks up BeaconGroup records by case-insensitive name or by id, and collects the set of all
 * group names. The protected constructor limits who can create the DAO.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.beacon.BeaconGroup;
import com.albenex.pss.manager.model.beacon.BeaconGroup_;

import java.util.HashSet;
import java.util.Set;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class BeaconGroupDao extends DAO<BeaconGroup> {
  protected BeaconGroupDao() {
    super(BeaconGroup.class);
  }

  /**
   * Projects only the name column. The HashSet drops any duplicate names, so the result has no
   * order.
   */
  public Set<String> findAllGroupNames() {
    JpaCriteriaQuery<String> criteria =
        buildCriteriaQuery(
            (cb, query, root, predicates) -> {
              query.select(root.get(BeaconGroup_.name));
            },
            String.class);

    return new HashSet<>(findByCriteria(criteria, String.class));
  }

  /**
   * Both sides are lowercased, so "Dock" finds a stored "DOCK". A null name fails at toLowerCase.
   */
  public BeaconGroup findByName(String name) {
    final var criteria =
        buildCriteriaQuery(
            (cb, query, root, predicates) ->
                predicates.add(cb.equal(cb.lower(root.get("name")), name.toLowerCase())));
    return findUniqueByCriteria(criteria);
  }

  public BeaconGroup findById(Long id) {
    final var criteria =
        buildCriteriaQuery(
            (cb, query, root, predicates) -> predicates.add(cb.equal(root.get("id"), id)));
    return findUniqueByCriteria(criteria);
  }
}
