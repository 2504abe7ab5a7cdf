/*
 * Loads vehicle network profiles through criteria queries built on the shared DAO base. Every
 * query here fetch-joins the profile's networks with a left join, so profiles that have no
 * networks still come back and their networks arrive in the same query. The name lookup and the
 * listing skip rows that carry a deletion timestamp. The UUID lookup has no such filter, so it can
 * return a soft-deleted profile.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.VehicleNetworkProfile_;

import jakarta.persistence.criteria.JoinType;

import java.util.List;
import java.util.UUID;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class VehicleNetworkProfileDao extends DAO<VehicleNetworkProfile> {

    public VehicleNetworkProfileDao(DataSourceIdentity dataSourceIdentity) {
        super(VehicleNetworkProfile.class, dataSourceIdentity);
    }

    public VehicleNetworkProfile get(long id) {
        return super.get(id);
    }

    /**
     * Builds the whole list from findAll and only tests whether it is empty, so whether
     * soft-deleted profiles count is decided by findAll.
     */
    public boolean isEmpty() {
        return findAll().isEmpty();
    }

    /**
     * Matches the exact name, case included, among profiles whose deletionTimeStamp is null, so a
     * deleted profile never blocks reuse of its name.
     */
    public VehicleNetworkProfile findByName(String name) {
        JpaCriteriaQuery<VehicleNetworkProfile> query =
                buildCriteriaQuery((cb, cq, root, predicates) -> {

                    root.fetch(VehicleNetworkProfile_.networks, JoinType.LEFT);

                    predicates.add(
                            cb.and(
                                    cb.equal(root.get(VehicleNetworkProfile_.name), name),
                                    cb.isNull(root.get(VehicleNetworkProfile_.deletionTimeStamp))
                            )
                    );

                });

        return findUniqueByCriteria(query);
    }

    public List<VehicleNetworkProfile> getProfiles() {
        JpaCriteriaQuery<VehicleNetworkProfile> query =
                buildCriteriaQuery((cb, cq, root, predicates) -> {

                    root.fetch(VehicleNetworkProfile_.networks, JoinType.LEFT);

                    predicates.add(cb.isNull(root.get(VehicleNetworkProfile_.deletionTimeStamp)));

                    // Sorting on upper(name) makes the order ignore case, so "alpha" comes before
                    // "Bravo" where a plain sort would put "Bravo" first.
                    cq.orderBy(
                            cb.asc(
                                    cb.upper(
                                            root.get(VehicleNetworkProfile_.name))
                    ));
                });

        return findByCriteria(query);
    }

    public VehicleNetworkProfile findByUuid(UUID uuid) {
        // A null UUID returns null at once and builds no query.
        if (uuid == null) {
            return null;
        }

        JpaCriteriaQuery<VehicleNetworkProfile> query =
                buildCriteriaQuery((cb, cq, root, predicates) -> {

                    root.fetch(VehicleNetworkProfile_.networks, JoinType.LEFT);

                    predicates.add(cb.equal(root.get(VehicleNetworkProfile_.uuid), uuid));
                });

        return findUniqueByCriteria(query);
    }
}
