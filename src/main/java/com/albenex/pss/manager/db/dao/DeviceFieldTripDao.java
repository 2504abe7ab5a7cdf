/*
 * Database access for field trip records, built on the shared DAO base through its criteria-query
 * builder callback. Single lookups fetch by id or by a basestation plus recorder and random-id
 * triple. Bulk matching sends incoming metadata keys in batches, each as one OR query. It returns
 * the keys that already exist as rows. Saving requires a non-zero random id, the same value that
 * DeviceFieldTripRandomIdDao.newRandomId avoids.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.metadata.DeviceFieldTripMetadataKey;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.DeviceFieldTrip;

import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaRoot;

public class DeviceFieldTripDao
extends DAO<DeviceFieldTrip> {
    public DeviceFieldTripDao() {
        super(DeviceFieldTrip.class);
    }

    @Override
    public void save(DeviceFieldTrip fieldTrip) {
        // Zero is kept out of random ids, so a trip that never received one is caught here when
        // assertions are enabled.
        assert fieldTrip.getRandomId() != 0;
        super.save(fieldTrip);
    }

    public DeviceFieldTrip findWithJoins(Long id) {
        // Loads one trip by primary key with operator, device and basestation fetched in the same
        // query; the basestation fetch is an inner join, so a trip without a basestation is not
        // found.
        return findUniqueByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            addJoins(root);
            predicates.add(builder.equal(root.get("id"), id));
        }));
    }

    public DeviceFieldTrip findByRandomIds(Basestation basestation, Integer basestationIdentifier, Integer recorderIdentifier, Integer randomId, boolean joins) {
        return findUniqueByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            Join<DeviceFieldTrip, Basestation> basestationJoin;
            // With joins the related entities come back loaded; without, a plain inner join is
            // still needed so the basestation random id can be filtered on.
            if (joins) {
                basestationJoin = addJoins(root);
            }
            else {
                basestationJoin = root.join("basestation", JoinType.INNER);
            }
            // A known basestation entity is matched directly; otherwise the basestation is
            // identified by its random id through the join, e.g. basestationIdentifier 7 matches
            // trips whose basestation has randomId 7.
            if (basestation != null) {
                predicates.add(builder.equal(root.get("basestation"), basestation));
            }
            else {
                predicates.add(builder.equal(basestationJoin.get("randomId"), basestationIdentifier));
            }
            predicates.add(builder.equal(root.get("recorderIdentifier"), recorderIdentifier));
            predicates.add(builder.equal(root.get("randomId"), randomId));
        }));
    }

    /**
     * Fetches operator and device eagerly; the basestation is joined fetched, so its random id
     * can be used in restrictions.
     */
    @SuppressWarnings("unchecked")
    private static Join<DeviceFieldTrip, Basestation> addJoins(JpaRoot<DeviceFieldTrip> root) {
        root.fetch("assignedOperator", JoinType.LEFT);
        root.fetch("device", JoinType.LEFT);
        // The unchecked cast succeeds only because the object returned by fetch also implements
        // Join, which lets callers put predicates on the basestation's columns.
        return (Join<DeviceFieldTrip, Basestation>) root.<DeviceFieldTrip, Basestation>fetch("basestation", JoinType.INNER);
    }

    public List<DeviceFieldTripMetadataKey> findMatchingMetadataKeys(Collection<DeviceFieldTripMetadataKey> fieldTrips) {
        // Sized for the worst case in which every input key matches.
        List<DeviceFieldTripMetadataKey> matchingFieldTrips = new ArrayList<DeviceFieldTripMetadataKey>(fieldTrips.size());
        
        List<DeviceFieldTripMetadataKey> batch = new ArrayList<>();
        int count = 0;
        
        for (DeviceFieldTripMetadataKey fieldTrip : fieldTrips) {
            batch.add(fieldTrip);
            
            // count is compared before it is incremented, so the first flush happens once the
            // batch holds 101 keys and the counter restarts from zero.
            if (count++ == 100) {
                addMatchingMetadataKeys(matchingFieldTrips, batch);
                
                batch = new ArrayList<>();
                count = 0;
            }
        }
        
        // Sends the leftover keys; an empty input never reaches a query.
        if (!batch.isEmpty()) {
            addMatchingMetadataKeys(matchingFieldTrips, batch);
        }
        
        return matchingFieldTrips;
    }

    private void addMatchingMetadataKeys(List<DeviceFieldTripMetadataKey> matchingFieldTrips, List<DeviceFieldTripMetadataKey> keys) {
        JpaCriteriaQuery<DeviceFieldTrip> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            Join<DeviceFieldTrip, Basestation> basestationJoin = root.join("basestation", JoinType.INNER);
            List<Predicate> matches = new ArrayList<>();
            for (DeviceFieldTripMetadataKey key : keys) {
                // Each key becomes one (basestation random id AND trip random id) pair, and the
                // pairs are OR-ed together, so one round trip checks the whole batch.
                matches.add(builder.and(builder.equal(basestationJoin.get("randomId"), key.basestationIdentifier),
                        builder.equal(root.get("randomId"), key.fieldTripIdentifier)));
            }
            predicates.add(builder.or(matches.toArray(new Predicate[0])));
        });
        for (DeviceFieldTrip fieldTrip : findByCriteria(query)) {
            // Keys are rebuilt from the stored rows, so the output contains only existing trips in
            // query-result order, not input order.
            matchingFieldTrips.add(new DeviceFieldTripMetadataKey(fieldTrip.getBasestation().getRandomId(), fieldTrip.getRandomId()));
        }
    }
}
