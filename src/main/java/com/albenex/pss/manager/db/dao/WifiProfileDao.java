/*
 * Reads Wi-Fi profiles through the DAO base class. Its overridden query builder makes every lookup
 * exclude profiles that have a deletion time stamp and order results by name. Lookups by id, uuid
 * or name also fetch the profile's networks with a left join.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.WifiProfile_;

import jakarta.persistence.criteria.JoinType;

import java.util.UUID;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class WifiProfileDao extends DAO<WifiProfile> {

    public WifiProfileDao(final DataSourceIdentity identity) {
        super(WifiProfile.class, identity);
    }

    public WifiProfile get(final long id) {
        final JpaCriteriaQuery<WifiProfile> jpaCriteriaQuery
                = buildCriteriaQuery((cb, c, r, ps) -> {
                    // The LEFT fetch still returns a profile that has no networks.
                    r.fetch(WifiProfile_.networks, JoinType.LEFT);
                    ps.add(cb.equal(r.get(WifiProfile_.id), id));
                });

        return findUniqueByCriteria(jpaCriteriaQuery);
    }

    /**
     * Loads every profile through findAll and checks whether the list is empty.
     */
    public boolean isEmpty() {
        return findAll().isEmpty();
    }

    @Override
    protected JpaCriteriaQuery<WifiProfile> buildCriteriaQuery(final DAO.CriteriaQueryFunctionWithPredicates<WifiProfile> queryFunction) {
        return super.buildCriteriaQuery((cb, c, root, ps) -> {
            ps.add(cb.isNull(root.get(WifiProfile_.deletionTimeStamp)));

            c.orderBy(cb.asc(root.get(WifiProfile_.name)));

            queryFunction.apply(cb, c, root, ps);
        });

    }

    public WifiProfile findByUuid(final UUID uuid) {
        // A null uuid returns null without running a query. findByName does the same for a null
        // name.
        if (uuid == null) {
            return null;
        }
        final JpaCriteriaQuery<WifiProfile> jpaCriteriaQuery
                = buildCriteriaQuery((cb, c, r, ps) -> {
                    ps.add(cb.equal(r.get(WifiProfile_.uuid), uuid));
                    r.fetch(WifiProfile_.networks, JoinType.LEFT);
                });
        return findUniqueByCriteria(jpaCriteriaQuery);
    }

    public WifiProfile findByName(final String name) {
        if (name == null) {
            return null;
        }
        final JpaCriteriaQuery<WifiProfile> jpaCriteriaQuery
                = buildCriteriaQuery((cb, c, r, ps) -> {
                    ps.add(cb.equal(r.get(WifiProfile_.name), name));
                    r.fetch(WifiProfile_.networks, JoinType.LEFT);
                });
        return findUniqueByCriteria(jpaCriteriaQuery);
    }

}
